/*
 * Shows one drawable through a matrix that the view owns, so scale and offset are changed
 * directly. Pinches go through ScaleGestureDetector to zoomBy, and single-finger drags go through
 * GestureDetector.onScroll. Every change ends in applyMatrix, which clamps the translation.
 * layoutInitial sets the starting fit whenever the drawable or the size changes. A focus requested
 * with focusOn is held until both the drawable and the size are known.
 */
package com.example.classicnovelsreader.utils;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;

/**
 * 可双指缩放、单指拖动的图片视图（全屏地图）。轻点仍触发点击，长按仍触发长按。
 * 缩放值以源图像素为准：1 = 一个图片像素对应一个屏幕像素。
 */
public class ZoomableImageView extends AppCompatImageView {

    /**
     * This is the single source of truth for scale and offset. applyMatrix copies it into the view
     * through setImageMatrix.
     */
    private final Matrix imageMatrix = new Matrix();
    /**
     * A scratch array for reading matrix values in zoomBy, reused so no array is created per scale
     * event.
     */
    private final float[] values = new float[9];
    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;
    /**
     * fitWidth makes the minimum scale fill the width alone, so a tall image can still be panned
     * vertically at the smallest zoom.
     */
    private boolean fitWidth;
    /**
     * initialFillScreen starts at the larger of the two ratios, covering the whole view and
     * cropping the overflow.
     */
    private boolean initialFillScreen;
    private float maxScale = 5f;
    private float maxScaleBySource;
    private float lastTouchX;
    private float lastTouchY;
    // 等图片到达后再定位的焦点：{nx, ny, scale}。
    private float[] pendingFocus;

    public ZoomableImageView(Context context) {
        this(context, null);
    }

    public ZoomableImageView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        // The MATRIX scale type makes the view draw with the matrix exactly as it is set.
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector d) {
                // The scale factor is relative to the previous scale event, so zoomBy multiplies
                // it into the current scale.
                zoomBy(d.getScaleFactor(), d.getFocusX(), d.getFocusY());
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Returning true on down is what lets GestureDetector go on to report the scroll,
                // tap and long press.
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                // The deltas are the previous position minus the current one, so negating them
                // moves the image with the finger. applyMatrix then pulls the image back within
                // bounds.
                imageMatrix.postTranslate(-dx, -dy);
                applyMatrix();
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // Taps are turned into clicks here because onTouchEvent below handles every event
                // itself and never calls the base implementation.
                return performClick();
            }

            @Override
            public void onLongPress(MotionEvent e) {
                performLongClick();
            }
        });
    }

    public void setFitWidth(boolean fitWidth) {
        this.fitWidth = fitWidth;
    }

    public void setInitialFillScreen(boolean fill) {
        this.initialFillScreen = fill;
    }

    /** 最大放大倍数，相对于适配屏幕的大小。 */
    public void setMaxScale(float maxScale) {
        this.maxScale = maxScale;
    }

    /** 最大放大倍数，相对于源图像素；{@code <=0} 不限制。 */
    public void setMaxScaleBySource(float maxScale) {
        this.maxScaleBySource = maxScale;
    }

    public float getLastTouchX() {
        return lastTouchX;
    }

    public float getLastTouchY() {
        return lastTouchY;
    }

    /** 回到初始大小，并放弃尚未应用的焦点。 */
    public void resetZoom() {
        pendingFocus = null;
        // Resets both scale and offset to the initial fit. Nothing happens until both the drawable
        // and the size are known.
        layoutInitial();
    }

    /** 以 (nx, ny)（0..1 图内坐标）为中心放大到 scale；图片未到时先记下，到达后应用。 */
    public void focusOn(float nx, float ny, float scale) {
        pendingFocus = new float[]{nx, ny, scale};
        // The focus is applied now if the view is ready. Otherwise it stays in pendingFocus until
        // setImageDrawable or onSizeChanged applies it.
        applyPendingFocus();
    }

    /** 视图坐标 (x, y) 对应的图内归一化坐标 {x, y}；没有图片或不在图内时返回 null。 */
    @Nullable
    public float[] getNormalizedPointAt(float x, float y) {
        Drawable d = getDrawable();
        if (d == null || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0) {
            return null;
        }
        Matrix inverse = new Matrix();
        // A matrix with zero scale cannot be inverted, and that case gives null.
        if (!imageMatrix.invert(inverse)) {
            return null;
        }
        float[] p = {x, y};
        inverse.mapPoints(p);
        // The inverse maps the view point back to drawable pixels, and dividing by the intrinsic
        // size gives 0..1. For example, x 300 on a 1200-wide image at scale 0.5 with no offset is
        // pixel 600, so nx is 0.5.
        float nx = p[0] / d.getIntrinsicWidth();
        float ny = p[1] / d.getIntrinsicHeight();
        if (nx < 0f || nx > 1f || ny < 0f || ny > 1f) {
            return null;
        }
        return new float[]{nx, ny};
    }

    @Override
    public void setImageDrawable(@Nullable Drawable drawable) {
        super.setImageDrawable(drawable);
        // Each new drawable restarts from the initial fit, then any pending focus is applied on
        // top.
        if (scaleDetector != null) {   // 父类构造期间也会调用
            layoutInitial();
            applyPendingFocus();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A size change, such as the first layout, discards the current zoom and pan and fits the
        // image again.
        layoutInitial();
        applyPendingFocus();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only the down position is stored. It is exposed through getLastTouchX and getLastTouchY.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            lastTouchX = event.getX();
            lastTouchY = event.getY();
        }
        // Both detectors get the same events, so a pinch and a drag can both change the matrix
        // within one gesture.
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        // Returning true keeps the rest of the gesture coming to this view.
        return true;
    }

    private boolean ready() {
        Drawable d = getDrawable();
        return d != null && d.getIntrinsicWidth() > 0 && d.getIntrinsicHeight() > 0
                && getWidth() > 0 && getHeight() > 0;
    }

    private float minScale() {
        Drawable d = getDrawable();
        // These are the view-to-image ratios. For example, a 1000×4000 image in a 1080×1920 view
        // gives sx 1.08 and sy 0.48, so the fit scale is 0.48, or 1.08 with fitWidth.
        float sx = (float) getWidth() / d.getIntrinsicWidth();
        float sy = (float) getHeight() / d.getIntrinsicHeight();
        return fitWidth ? sx : Math.min(sx, sy);
    }

    /** 放大上限：按适配大小与源图像素两种上限取小，但不小于初始大小。 */
    private float upperScale() {
        // For example, a fit scale of 0.48 with maxScale 5 gives 2.4. With maxScaleBySource set to
        // 2, the cap becomes 2.
        float max = minScale() * maxScale;
        if (maxScaleBySource > 0f) {
            max = Math.min(max, maxScaleBySource);
        }
        // The cap is never below the initial scale, so a fill-screen start is not pushed back down
        // by the upper bound.
        return Math.max(initialScale(), max);
    }

    private float initialScale() {
        Drawable d = getDrawable();
        // For the 1000×4000 image in a 1080×1920 view, filling uses max(1.08, 0.48) = 1.08.
        return initialFillScreen ? Math.max((float) getWidth() / d.getIntrinsicWidth(),
                (float) getHeight() / d.getIntrinsicHeight()) : minScale();
    }

    private void layoutInitial() {
        if (!ready()) {
            return;
        }
        Drawable d = getDrawable();
        float scale = initialScale();
        imageMatrix.setScale(scale, scale);
        // Centers the scaled image by offsetting half the leftover space on each axis. The offset
        // is negative when the image is larger than the view.
        imageMatrix.postTranslate((getWidth() - d.getIntrinsicWidth() * scale) / 2f,
                (getHeight() - d.getIntrinsicHeight() * scale) / 2f);
        applyMatrix();
    }

    private void applyPendingFocus() {
        if (pendingFocus == null || !ready()) {
            return;
        }
        Drawable d = getDrawable();
        // The requested scale is clamped between the initial scale and the upper scale.
        float scale = Math.max(initialScale(), Math.min(pendingFocus[2], upperScale()));
        imageMatrix.setScale(scale, scale);
        // Translates so the normalized point lands at the view center. applyMatrix may shift it
        // again near the edges.
        imageMatrix.postTranslate(getWidth() / 2f - pendingFocus[0] * d.getIntrinsicWidth() * scale,
                getHeight() / 2f - pendingFocus[1] * d.getIntrinsicHeight() * scale);
        // The focus is cleared once applied, so later size or drawable changes fall back to the
        // initial fit.
        pendingFocus = null;
        applyMatrix();
    }

    private void zoomBy(float factor, float px, float py) {
        if (!ready()) {
            return;
        }
        imageMatrix.getValues(values);
        // Scale X stands for both axes, because every path sets the same scale on x and y.
        float current = values[Matrix.MSCALE_X];
        // The lower bound is the fit scale, not the initial scale. For example, a current scale of
        // 2 times a factor of 3 gives 6, which a cap of 2.4 reduces to 2.4.
        float target = Math.max(minScale(), Math.min(current * factor, upperScale()));
        // Scaling around the focus point keeps the image point under the fingers fixed while the
        // size changes.
        imageMatrix.postScale(target / current, target / current, px, py);
        applyMatrix();
    }

    /** 限制平移：图比视图大时不留空边，比视图小时居中。 */
    private void applyMatrix() {
        Drawable d = getDrawable();
        if (d != null) {
            // Maps the drawable rectangle through the matrix to get the image bounds in view
            // coordinates.
            RectF r = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
            imageMatrix.mapRect(r);
            imageMatrix.postTranslate(clampShift(r.left, r.right, getWidth()),
                    clampShift(r.top, r.bottom, getHeight()));
        }
        setImageMatrix(imageMatrix);
    }

    private static float clampShift(float start, float end, int size) {
        if (end - start <= size) {
            // On an axis where the image is smaller than the view, it is shifted to the center.
            // For example, with size 1000 and the image at 100..500, the shift is 300 - 100 = 200,
            // moving it to 300..700.
            return (size - (end - start)) / 2f - start;
        }
        // The image is larger than the view but leaves a gap at the start, so it is shifted back
        // until its start meets 0.
        if (start > 0) {
            return -start;
        }
        // A gap at the end is closed by shifting the end to the view edge. Otherwise the image
        // already covers the view and no shift is made.
        return end < size ? size - end : 0f;
    }
}
