/*
 * Turns touch events fed in by the activity into drawer open and close gestures. ACTION_DOWN
 * records the start point and edge and decides whether to track. ACTION_MOVE calls checkSwipe,
 * which fires at most one callback and stops tracking. An ACTION_CANCEL during an edge gesture
 * leaves a pending edge that takePendingBackEcho can claim once. The owner must keep setOpenSide
 * in step with the drawers and call release when it is done.
 */
package com.example.classicnovelsreader.utils;

import android.content.Context;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.Nullable;

/**
 * 边缘滑动：无抽屉时从左缘右滑打开目录、从右缘左滑打开笔记；抽屉打开时向其收起方向滑动关闭。
 * 由 Activity.dispatchTouchEvent 喂入事件，只观察不消费。
 */
public class EdgeSwipeDetector {

    public interface Callback {
        void onSwipeFromLeft();

        void onSwipeFromRight();

        void onSwipeToClose();
    }

    private static final float EDGE_DP = 24f;
    private static final float TRIGGER_DP = 48f;

    private Callback callback;
    private final float edgePx;
    private final float triggerPx;
    // 0=无抽屉，1=目录（左），2=笔记（右）。
    private int openSide;
    @Nullable
    private View guardView;
    private float downX;
    private float downY;
    // 本次手势起点所在的边缘：0=不在边缘，1=左，2=右。
    private int downEdge;
    private boolean tracking;
    /**
     * Holds the edge of a cancelled edge gesture (1 or 2, 0 for none) and the uptime when it was
     * recorded. Both are read and cleared by takePendingBackEcho.
     */
    private int pendingEcho;
    private long pendingEchoAt;

    public EdgeSwipeDetector(Context ctx, Callback callback) {
        float density = ctx.getResources().getDisplayMetrics().density;
        this.callback = callback;
        this.edgePx = EDGE_DP * density;
        this.triggerPx = TRIGGER_DP * density;
    }

    public void setOpenSide(int side) {
        openSide = side;
    }

    /** 从该视图上开始的手势不处理（如抽屉里的横向滚动条）。 */
    public void setSwipeGuardView(@Nullable View view) {
        guardView = view;
    }

    public void onTouch(MotionEvent ev, View root) {
        if (callback == null || root == null) {
            return;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                // Within 24 dp of either side counts as an edge. For example, on a root 1080 px
                // wide at density 3, that is x ≤ 72 for left and x ≥ 1008 for right.
                downEdge = downX <= edgePx ? 1 : downX >= root.getWidth() - edgePx ? 2 : 0;
                // With a drawer open, a gesture starting anywhere may close it. With no drawer
                // open, only gestures starting at an edge are tracked.
                tracking = !startsOnGuard(ev) && (openSide != 0 || downEdge != 0);
                break;
            case MotionEvent.ACTION_MOVE:
                if (tracking) {
                    checkSwipe(ev.getX() - downX, ev.getY() - downY);
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                // 系统返回手势会取消触摸：记下边缘，供随后的返回键判断方向。
                if (tracking && openSide == 0 && downEdge != 0) {
                    pendingEcho = downEdge;
                    pendingEchoAt = SystemClock.uptimeMillis();
                }
                tracking = false;
                break;
            case MotionEvent.ACTION_UP:
            // A second finger ends tracking, so a multi-touch gesture cannot trigger a swipe.
            case MotionEvent.ACTION_POINTER_DOWN:
                tracking = false;
                break;
            default:
                break;
        }
    }

    private void checkSwipe(float dx, float dy) {
        // A swipe needs at least 48 dp horizontally, and the horizontal distance must be at least
        // 1.5 times the vertical. For example, at density 3, dx 150 with dy 90 passes (150 ≥ 144,
        // 150 ≥ 135), while dx 150 with dy 120 does not.
        if (Math.abs(dx) < triggerPx || Math.abs(dx) < Math.abs(dy) * 1.5f) {
            return;
        }
        if (openSide == 0) {
            // The swipe must point away from its starting edge. A leftward move from the left edge
            // does nothing, and tracking goes on.
            if (downEdge == 1 && dx > 0) {
                tracking = false;
                callback.onSwipeFromLeft();
            } else if (downEdge == 2 && dx < 0) {
                tracking = false;
                callback.onSwipeFromRight();
            }
        } else if ((openSide == 1 && dx < 0) || (openSide == 2 && dx > 0)) {
            tracking = false;
            callback.onSwipeToClose();
        }
    }

    private boolean startsOnGuard(MotionEvent ev) {
        // A guard view that is not shown does not block gestures.
        if (guardView == null || !guardView.isShown()) {
            return false;
        }
        Rect r = new Rect();
        // Raw screen coordinates are compared with the guard's global rectangle, so the check does
        // not depend on which view fed the event.
        return guardView.getGlobalVisibleRect(r) && r.contains((int) ev.getRawX(), (int) ev.getRawY());
    }

    /** 取走 windowMs 内由边缘手势引起的返回：1=左缘，2=右缘，0=没有。 */
    public int takePendingBackEcho(long windowMs) {
        int side = pendingEcho;
        // The pending edge is cleared on every call, so one recorded edge answers at most one back
        // press, even when it is too old.
        pendingEcho = 0;
        // For example, with windowMs 300, a back press 200 ms after the cancel returns the edge,
        // while one at 400 ms returns 0.
        if (side != 0 && SystemClock.uptimeMillis() - pendingEchoAt <= windowMs) {
            return side;
        }
        return 0;
    }

    public void release() {
        // After this, onTouch returns early on every event.
        callback = null;
        guardView = null;
    }
}
