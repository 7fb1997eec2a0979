/*
 * Watches a RecyclerView's touch stream for a short, still tap and reports it through Callback.
 * ACTION_DOWN starts tracking only when the list is idle. Moving past the touch slop, or any other
 * action, cancels tracking. An ACTION_UP that comes within the long-press timeout calls report.
 * report decides whether the point lies in the central box and whether a clickable descendant sits
 * under it. Interception always returns false, so the list and its children still get every event.
 */
package com.example.classicnovelsreader.utils;

import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * 识别正文上的轻点：回报点位（RecyclerView 内坐标）、是否在屏幕中部、是否已被可点击的子视图处理。
 * 只观察事件，不拦截，滚动与快速滑动照常。
 */
public class CenterTapDetector implements RecyclerView.OnItemTouchListener {

    public interface Callback {
        void onTap(float x, float y, boolean inCenter, boolean handled);
    }

    // 中部区域：宽、高各取中间的这一比例。
    private static final float CENTER_FRACTION = 0.5f;

    private final RecyclerView rv;
    private final Callback callback;
    private final int touchSlop;
    private final int tapTimeout;
    private boolean tracking;
    private float downX;
    private float downY;
    private long downTime;

    public CenterTapDetector(RecyclerView rv, Callback callback) {
        this.rv = rv;
        this.callback = callback;
        ViewConfiguration vc = ViewConfiguration.get(rv.getContext());
        this.touchSlop = vc.getScaledTouchSlop();
        // Taps are bounded by the long-press timeout, so a press held long enough to count as a
        // long press is never reported as a tap.
        this.tapTimeout = ViewConfiguration.getLongPressTimeout();
    }

    @Override
    public boolean onInterceptTouchEvent(@NonNull RecyclerView view, @NonNull MotionEvent e) {
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // 正在滚动时的按下只是停住滚动，不算点击。
                tracking = rv.getScrollState() == RecyclerView.SCROLL_STATE_IDLE;
                downX = e.getX();
                downY = e.getY();
                downTime = e.getEventTime();
                break;
            case MotionEvent.ACTION_MOVE:
                // Moving past the slop on either axis turns the gesture into a drag. Tracking
                // stays off even if the finger comes back.
                if (Math.abs(e.getX() - downX) > touchSlop || Math.abs(e.getY() - downY) > touchSlop) {
                    tracking = false;
                }
                break;
            case MotionEvent.ACTION_UP:
                if (tracking && e.getEventTime() - downTime < tapTimeout) {
                    tracking = false;
                    report(e.getX(), e.getY());
                }
                tracking = false;
                break;
            default:
                // A second pointer, a cancel or any other action ends tracking, so multi-touch
                // gestures are never reported as taps.
                tracking = false;
                break;
        }
        // Returning false means this listener never claims the gesture, so its onTouchEvent below
        // is never called.
        return false;
    }

    private void report(float x, float y) {
        // With a fraction of 0.5 the margin is a quarter of each side. For example, on a 1080×2000
        // list the center box spans x 270..810 and y 500..1500.
        float marginX = rv.getWidth() * (1f - CENTER_FRACTION) / 2f;
        float marginY = rv.getHeight() * (1f - CENTER_FRACTION) / 2f;
        boolean inCenter = x >= marginX && x <= rv.getWidth() - marginX
                && y >= marginY && y <= rv.getHeight() - marginY;
        // Only the item view under the point is searched. A tap between items finds no child and
        // is reported as not handled.
        View child = rv.findChildViewUnder(x, y);
        boolean handled = child != null && clickableAt(child, (int) x, (int) y);
        callback.onTap(x, y, inCenter, handled);
    }

    /** 点位上是否有可点击的视图（点位为 RecyclerView 内坐标）。 */
    private boolean clickableAt(View view, int x, int y) {
        // The child's bounds are converted into RecyclerView coordinates so they can be compared
        // directly with the tap point.
        Rect r = new Rect();
        view.getDrawingRect(r);
        rv.offsetDescendantRectToMyCoords(view, r);
        // A view that does not contain the point, or that is invisible or gone, rules out its
        // whole subtree.
        if (!r.contains(x, y) || view.getVisibility() != View.VISIBLE) {
            return false;
        }
        if (view.isClickable()) {
            return true;
        }
        // A group that is not clickable still counts if any descendant under the point is
        // clickable. Descendants are searched depth first.
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (clickableAt(group.getChildAt(i), x, y)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void onTouchEvent(@NonNull RecyclerView view, @NonNull MotionEvent e) {
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }
}
