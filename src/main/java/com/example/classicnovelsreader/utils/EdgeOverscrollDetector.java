/*
 * Watches vertical drags on a RecyclerView for a pull past its end. ACTION_DOWN clears the fired
 * flag and both anchors. Each single-finger ACTION_MOVE sets an anchor once the list can no longer
 * scroll in that direction, then measures the finger's distance from it. Crossing pullPx fires one
 * callback, and from then on the listener intercepts the rest of the gesture.
 */
package com.example.classicnovelsreader.utils;

import android.content.Context;
import android.view.MotionEvent;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * 正文已到底仍继续上拉（或已到顶仍继续下拉）超过一段距离时回调，每次手势最多一次。
 * 回调之前只观察事件，正常滚动不受影响；回调之后接管本次手势的其余事件（含抬手的惯性），
 * 新打开的章节停在回调时放下的位置。
 */
public class EdgeOverscrollDetector implements RecyclerView.OnItemTouchListener {

    public interface Callback {
        void onOverscrollBottom();

        void onOverscrollTop();
    }

    private static final float PULL_DP = 72f;

    private final Callback callback;
    private final float pullPx;
    private boolean fired;
    // 到达底部/顶部时手指所在的 y；NaN=尚未到达。
    private float bottomAnchorY = Float.NaN;
    private float topAnchorY = Float.NaN;

    public EdgeOverscrollDetector(Context ctx, Callback callback) {
        this.callback = callback;
        // Converts 72 dp to pixels. For example, at a density of 3.0 that is 216 px.
        this.pullPx = PULL_DP * ctx.getResources().getDisplayMetrics().density;
    }

    @Override
    public boolean onInterceptTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
        float y = e.getY();
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                fired = false;
                bottomAnchorY = Float.NaN;
                topAnchorY = Float.NaN;
                break;
            case MotionEvent.ACTION_MOVE:
                // Moves with more than one finger are ignored, so a pinch cannot trigger the
                // callback.
                if (fired || e.getPointerCount() > 1) {
                    break;
                }
                // While the list can still scroll down, the anchor is cleared. At the bottom the
                // anchor keeps the lowest finger y seen, so the pull is measured from the farthest
                // point reached. For example, an anchor of 1500 and a finger at 1284 gives 216 and
                // fires at density 3.
                bottomAnchorY = rv.canScrollVertically(1) ? Float.NaN
                        : Float.isNaN(bottomAnchorY) ? y : Math.max(bottomAnchorY, y);
                // Mirrors the bottom case for the top: the anchor keeps the smallest y, and the
                // callback fires when the finger has moved down pullPx from it.
                topAnchorY = rv.canScrollVertically(-1) ? Float.NaN
                        : Float.isNaN(topAnchorY) ? y : Math.min(topAnchorY, y);
                if (!Float.isNaN(bottomAnchorY) && bottomAnchorY - y >= pullPx) {
                    fired = true;
                    callback.onOverscrollBottom();
                } else if (!Float.isNaN(topAnchorY) && y - topAnchorY >= pullPx) {
                    fired = true;
                    callback.onOverscrollTop();
                }
                break;
            default:
                break;
        }
        // Returns true only after firing. From then on RecyclerView sends the rest of this
        // gesture, including the fling on ACTION_UP, to onTouchEvent below, which ignores it.
        return fired;
    }

    @Override
    public void onTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }
}
