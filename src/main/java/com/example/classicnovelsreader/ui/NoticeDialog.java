package com.example.classicnovelsreader.ui;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.annotation.StringRes;

import com.example.classicnovelsreader.R;

/**
 * Styled notice dialog with a title, a message and up to two buttons.
 *
 * <ul>
 *   <li>Long messages scroll inside the message area; the window height is then capped and
 *       locked.</li>
 *   <li>With {@link #arrows(Runnable, Runnable)} the dialog shows prev/next arrow buttons and an
 *       eyebrow row, and uses a fixed height.</li>
 *   <li>With {@link #draggable(boolean)} the window can be moved by touch.</li>
 *   <li>Only one instance is shown at a time: showing a new one dismisses the previous one.</li>
 * </ul>
 */
public final class NoticeDialog {

   // ---------------------------------------------------------------------------------------------

    private static final float WIDTH_RATIO = 0.86f;

    private static final int MAX_WIDTH_DP = 400;

    private static final float MAX_HEIGHT_RATIO = 0.72f;

    private static final int MAX_HEIGHT_DP = 520;

    private static final float ARROW_HEIGHT_RATIO = 0.5f;

    private static final int VERTICAL_MARGIN_DP = 24;

    private static final int MIN_SCROLL_HEIGHT_DP = 96;


    private final Activity activity;

    private CharSequence title;

    private CharSequence message;

    private CharSequence positiveText;

    private CharSequence negativeText;

    private Runnable positiveAction;

    private Runnable negativeAction;

    @Nullable private Runnable prevAction;

    @Nullable private Runnable nextAction;

    private boolean arrowsVisible;

    private boolean draggable;

    private boolean cancelable = true;

    /**
     * Null means "follow cancelable".
     */
    @Nullable private Boolean dismissOnTouchOutside;


    /**
     * Null means no override. A value of zero or less is ignored as well.
     */
    @Nullable private Float titleSizeSp;

    @Nullable private Typeface titleTypeface;

    @Nullable private Float messageSizeSp;

    @Nullable private Typeface messageTypeface;


    /** Currently shown instance; showing another one dismisses it. */
    private static NoticeDialog sLive;

    @Nullable private Dialog liveDialog;

    /** Content root of the shown dialog, used by updateFrom for in-place refresh. */
    @Nullable private View liveContent;

    /** Title/message views of the shown dialog, used by updateFrom. */
    @Nullable private TextView liveTitle;
    @Nullable private TextView liveMessage;

    /** Window height kept across relayouts (px, 0 means not locked). */
    private int lockedHeightPx;


    /** True once the window has been dragged; relayouts restore that position. */
    private boolean dragPositionKnown;

    /** Last dragged top-left screen position (px). */
    private int dragLeftPx;
    private int dragTopPx;

    // ---------------------------------------------------------------------------------------------


    private NoticeDialog(Activity activity) {
        this.activity = activity;
    }

    /** Create a notice dialog bound to the given {@link Activity}. */
    public static NoticeDialog create(Activity activity) {
        return new NoticeDialog(activity);
    }

    /** Quick dialog: title + text + one "OK" button. */
    public static void ok(Activity activity, CharSequence title, CharSequence message) {
        // The OK button has no action and only dismisses the dialog.
        create(activity)
                .title(title)
                .message(message)
                .positive(R.string.account_ok, null)
                .show();
    }

    /** Dialog title string. */
    public NoticeDialog title(CharSequence title) {
        this.title = title;
        return this;
    }

    /** Dialog title string resource. */
    public NoticeDialog title(@StringRes int titleId) {
        this.title = str(titleId);
        return this;
    }

    /** Dialog text content (scrolls if too long). */
    public NoticeDialog message(CharSequence message) {
        this.message = message;
        return this;
    }

    /** Dialog text content string resource. */
    public NoticeDialog message(@StringRes int messageId) {
        this.message = str(messageId);
        return this;
    }

    /** Positive button text and click callback, callback can be null. */
    public NoticeDialog positive(@StringRes int textId, @Nullable Runnable action) {
        this.positiveText = str(textId);
        this.positiveAction = action;
        return this;
    }

    /**
     * Negative button text and click callback (callback can be null); without this call only the
     * positive button is shown.
     */
    public NoticeDialog negative(
            @StringRes int textId, @Nullable Runnable action) {
        this.negativeText = str(textId);
        this.negativeAction = action;
        return this;
    }

    /**
     * Shows the prev/next arrow buttons and the eyebrow row; a null action greys out and disables
     * that arrow.
     */
    public NoticeDialog arrows(@Nullable Runnable prevAction, @Nullable Runnable nextAction) {
        this.arrowsVisible = true;
        this.prevAction = prevAction;
        this.nextAction = nextAction;
        return this;
    }

    /** Whether the dialog window can be dragged by touch (default false). */
    public NoticeDialog draggable(boolean draggable) {
        this.draggable = draggable;
        return this;
    }

    /** Whether the dialog can be cancelled (default true, see {@link Dialog#setCancelable}). */
    public NoticeDialog cancelable(boolean cancelable) {
        this.cancelable = cancelable;
        return this;
    }

    /** Whether touching outside dismisses the dialog; defaults to the cancelable setting. */
    public NoticeDialog dismissOnTouchOutside(boolean enabled) {
        this.dismissOnTouchOutside = enabled;
        return this;
    }

    /**
     * Overrides the title text size (sp, ignored unless positive) and typeface (applied bold;
     * null keeps the default).
     */
    public NoticeDialog titleAppearance(float sizeSp, @Nullable Typeface typeface) {
        this.titleSizeSp = sizeSp;
        this.titleTypeface = typeface;
        return this;
    }

    /**
     * Overrides the message text size (sp, ignored unless positive) and typeface (null keeps the
     * default).
     */
    public NoticeDialog messageAppearance(float sizeSp, @Nullable Typeface typeface) {
        this.messageSizeSp = sizeSp;
        this.messageTypeface = typeface;
        return this;
    }

    // ---------------------------------------------------------------------------------------------

    public void show() {
        // No dialog is shown for a missing, finishing or destroyed activity, and nothing is cached
        // in that case.
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            return;
        }

        // With a null root, the layout's root layout attributes are not applied. The window size
        // is set by relayout instead.
        View content = LayoutInflater.from(activity).inflate(R.layout.dialog_notice, null);

        TextView tvTitle = content.findViewById(R.id.tvNoticeTitle);
        TextView tvMessage = content.findViewById(R.id.tvNoticeMessage);
        Button btnPositive = content.findViewById(R.id.btnNoticePositive);
        Button btnNegative = content.findViewById(R.id.btnNoticeNegative);

        applyTextContent(tvTitle, tvMessage);

        applyEyebrow(content);

        applyBottomTight(content);

        Dialog dialog = new Dialog(activity, R.style.NoticeDialogTheme);
        dialog.setContentView(content);

        dialog.setCancelable(cancelable);

        dialog.setCanceledOnTouchOutside(
                dismissOnTouchOutside != null ? dismissOnTouchOutside : cancelable);

        // The positive button is always shown. Without a positive() call its text is null.
        btnPositive.setText(positiveText);

        btnPositive.setOnClickListener(v -> {
            // Dismiss runs before the action, so an action that opens another NoticeDialog is not
            // dismissed by this click.
            dialog.dismiss();
            if (positiveAction != null) {
                positiveAction.run();
            }
        });

        // A null or empty negative text hides the button. The positive button then loses its start
        // margin so it is not offset from the edge.
        boolean hasNegative = negativeText != null && negativeText.length() > 0;
        if (hasNegative) {
            btnNegative.setText(negativeText);
            btnNegative.setOnClickListener(v -> {
                dialog.dismiss();
                if (negativeAction != null) {
                    negativeAction.run();
                }
            });
        } else {
            btnNegative.setVisibility(View.GONE);
            // This cast relies on the button's parent in dialog_notice being a LinearLayout.
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) btnPositive.getLayoutParams();
            lp.setMarginStart(0);
            btnPositive.setLayoutParams(lp);
        }

        bindArrow(content.findViewById(R.id.btnNoticePrev), prevAction);
        bindArrow(content.findViewById(R.id.btnNoticeNext), nextAction);

        // Cache the views, then replace any other live instance and this instance's own earlier
        // dialog.
        Dialog previous = this.liveDialog;
        this.liveDialog = dialog;
        this.liveContent = content;
        this.liveTitle = tvTitle;
        this.liveMessage = tvMessage;
        // Views are cached before the previous instance is dismissed, so updateFrom on this
        // instance works as soon as show returns.
        if (sLive != null && sLive != this) {
            sLive.dismissInstance(); // Only one instance is shown at a time
        }
        if (previous != null) {
            // The new window is measured and placed afresh.
            lockedHeightPx = 0;
            dragPositionKnown = false;
            previous.dismiss();
        }
        sLive = this;
        // The shared reference is cleared only while it still points here. A dialog shown from a
        // button action has already replaced it and must stay live. An earlier dialog of this
        // instance leaves the state of the one that replaced it alone.
        dialog.setOnDismissListener(d -> {
            if (liveDialog != null && liveDialog != d) {
                return;
            }
            if (sLive == this) {
                sLive = null;
            }
            liveDialog = null;
            liveContent = null;
            liveTitle = null;
            liveMessage = null;
            lockedHeightPx = 0;
            // Forget the drag position together with the window.
            dragPositionKnown = false;
        });
        dialog.show();

        // The height comes from an explicit measure, so it does not depend on a layout pass having
        // run after show.
        relayout(content, dialog);
        attachDrag(content, dialog);
    }

    /**
     * Refreshes the shown dialog in place with new text and arrow actions; a null action greys
     * out that arrow.
     *
     * @return true if the dialog was refreshed, false if no dialog of this instance is showing.
     */
    public boolean updateFrom(CharSequence title, CharSequence message,
                               @Nullable Runnable prevAction, @Nullable Runnable nextAction) {
        // Fails when this instance's dialog was dismissed or replaced by another instance.
        if (liveDialog == null || !liveDialog.isShowing()
                || liveContent == null || liveTitle == null || liveMessage == null) {
            return false;
        }
        this.title = title;
        this.message = message;
        this.prevAction = prevAction;
        this.nextAction = nextAction;
        // The stored size and typeface overrides are applied again along with the new text.
        applyTextContent(liveTitle, liveMessage);
        bindArrow(liveContent.findViewById(R.id.btnNoticePrev), prevAction);
        bindArrow(liveContent.findViewById(R.id.btnNoticeNext), nextAction);
        // Scroll the new text back to the top.
        View sv = liveContent.findViewById(R.id.svNoticeMessage);
        if (sv instanceof ScrollView) {
            ((ScrollView) sv).scrollTo(0, 0);
        }
        relayout(liveContent, liveDialog);
        return true;
    }

    /** Reapplies the last dragged position, clamped to the visible display frame. */
    private void restoreDragPosition(View content) {
        if (!draggable || liveDialog == null || !dragPositionKnown) {
            return;
        }
        Window w = liveDialog.getWindow();
        if (w == null) {
            return;
        }
        int winW = content.getWidth();
        int winH = content.getHeight();
        // Before the first layout pass the content has no size, and nothing is moved.
        if (winW <= 0 || winH <= 0) {
            return;
        }
        Rect frame = new Rect();
        content.getWindowVisibleDisplayFrame(frame);
        // Clamping against the current frame keeps the window on screen after the frame shrinks,
        // for example when it rotates.
        int x = Math.max(frame.left, Math.min(dragLeftPx, frame.right - winW));
        int y = Math.max(frame.top, Math.min(dragTopPx, frame.bottom - winH));
        WindowManager.LayoutParams wlp = w.getAttributes();
        wlp.gravity = Gravity.TOP | Gravity.START;
        wlp.width = winW;
        wlp.height = winH;
        // Same conversion as in a drag: the clamped screen position becomes an offset from the
        // visible frame.
        wlp.x = x - frame.left;
        wlp.y = y - frame.top;
        w.setAttributes(wlp);
    }

    /** Installs a window callback that lets touches drag the window. */
    private void attachDrag(View content, Dialog dialog) {
        if (!draggable) {
            return;
        }
        DragMover mover = new DragMover(content);
        // Only the message scroll view is offered vertical moves; every other area drags the
        // window.
        mover.bindScrollRegion(content.findViewById(R.id.svNoticeMessage));
        Window w = dialog.getWindow();
        if (w != null) {
            w.setCallback(new DragWindowCallback(w.getCallback(), mover));
        }
    }

    /** Dismisses the currently shown instance, if any. */
    public static void dismissLive() {
        if (sLive != null) {
            sLive.dismissInstance();
        }
    }

    private void dismissInstance() {
        // The field is cleared before dismiss, so the dismiss listener and later updateFrom calls
        // see no live dialog.
        Dialog d = liveDialog;
        liveDialog = null;
        // The next show measures the height again instead of reusing the old one.
        lockedHeightPx = 0;
        dragPositionKnown = false;
        if (sLive == this) {
            sLive = null;
        }
        if (d != null && d.isShowing()) {
            d.dismiss();
        }
    }

    /** Updates scrollbar fading now and again after the next layout pass. */
    private void syncScrollbar(ScrollView sv) {
        if (sv == null) {
            return;
        }
        syncScrollbarNow(sv);
        // Sizes read right after a text or layout change may be stale. The posted check runs after
        // the next layout pass and corrects them.
        sv.post(() -> syncScrollbarNow(sv));
    }

    private static void syncScrollbarNow(ScrollView sv) {
        // Keep the scrollbar visible only while the content overflows.
        if (sv.getChildCount() == 0) {
            return;
        }
        int viewportH = sv.getHeight() - sv.getPaddingTop() - sv.getPaddingBottom();
        // A scroll view that is not laid out yet is left unchanged.
        if (viewportH <= 0) {
            return;
        }
        View child = sv.getChildAt(0);
        int childH = child == null ? 0 : child.getHeight();
        boolean overflowing = childH > viewportH;
        // Fading stays enabled, so the scrollbar hides, unless the child is taller than the
        // viewport.
        sv.setScrollbarFadingEnabled(!overflowing);
    }

    // ---------------------------------------------------------------------------------------------

    /** Shows the eyebrow row and its divider only in arrow mode. */
    private void applyEyebrow(View content) {
        View indicator = content.findViewById(R.id.tvNoticeEyebrow);
        View divider = content.findViewById(R.id.vNoticeEyebrowDivider);
        if (indicator != null) {
            indicator.setVisibility(arrowsVisible ? View.VISIBLE : View.GONE);
        }
        if (divider != null) {
            divider.setVisibility(arrowsVisible ? View.VISIBLE : View.GONE);
        }

        // The title gets a top margin only below the eyebrow row.
        View tv = content.findViewById(R.id.tvNoticeTitle);
        if (tv != null) {
            ViewGroup.LayoutParams params = tv.getLayoutParams();
            if (params instanceof LinearLayout.LayoutParams) {
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) params;
                lp.topMargin = arrowsVisible
                        ? (int) (8 * content.getResources().getDisplayMetrics().density + 0.5f)
                        : 0;
                tv.setLayoutParams(lp);
            }
        }
    }

    /** Reduces the bottom padding in arrow mode. */
    private void applyBottomTight(View content) {
        if (!arrowsVisible) {
            return;
        }
        // Example: density 3 gives (int)(18 + 0.5) = 18 px.
        int bottom = (int) (6 * content.getResources().getDisplayMetrics().density + 0.5f);
        content.setPadding(content.getPaddingLeft(), content.getPaddingTop(),
                content.getPaddingRight(), bottom);
    }

    private void applyTextContent(TextView tvTitle, TextView tvMessage) {
        tvTitle.setText(title);
        tvMessage.setText(message);
        // A size of zero or less leaves the layout's size in place.
        if (titleSizeSp != null && titleSizeSp > 0f) {
            tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, titleSizeSp);
        }
        if (titleTypeface != null) {
            // The title typeface is always applied bold. The message typeface keeps its own style.
            tvTitle.setTypeface(titleTypeface, Typeface.BOLD);
        }
        if (messageSizeSp != null && messageSizeSp > 0f) {
            tvMessage.setTextSize(TypedValue.COMPLEX_UNIT_SP, messageSizeSp);
        }
        if (messageTypeface != null) {
            tvMessage.setTypeface(messageTypeface);
        }
    }

    private void relayout(View content, Dialog dialog) {
        if (activity == null) {
            return;
        }
        Window w = dialog.getWindow();
        if (w == null) {
            return;
        }

        float density = activity.getResources().getDisplayMetrics().density;
        int screenW = activity.getResources().getDisplayMetrics().widthPixels;
        int screenH = activity.getResources().getDisplayMetrics().heightPixels;

        // Width: a share of the screen, capped.
        int targetWidth = Math.min(
                (int) (screenW * WIDTH_RATIO),
                (int) (MAX_WIDTH_DP * density + 0.5f));

        // Keep a margin above and below the window.
        int verticalMargin = (int) (VERTICAL_MARGIN_DP * density + 0.5f);
        ScrollView sv = content.findViewById(R.id.svNoticeMessage);

        if (arrowsVisible) {
            // Arrow mode uses a fixed height so paging doesn't resize the window.
            int fixedHeight = Math.min((int) (screenH * ARROW_HEIGHT_RATIO + 0.5f),
                    screenH - verticalMargin * 2);
            if (sv != null) {
                // The scroll view wraps its content here, and its layout weight fits it to the
                // height that the fixed window leaves beside the title and buttons.
                ViewGroup.LayoutParams lp = sv.getLayoutParams();
                lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                sv.setLayoutParams(lp);
            }
            w.setLayout(targetWidth, fixedHeight);
            // Restores the drag position after setLayout, so a relayout keeps the window where it
            // was dragged.
            restoreDragPosition(content);
            syncScrollbar(sv);
            return;
        }

        // Once a height is locked, it is reapplied as is. Nothing is measured, so new text does
        // not resize the window.
        if (lockedHeightPx > 0) {
            if (sv != null) {
                ViewGroup.LayoutParams lp = sv.getLayoutParams();
                lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                sv.setLayoutParams(lp);
            }
            w.setLayout(targetWidth, lockedHeightPx);
            // The scrollbar stays visible while the new text overflows the locked height.
            syncScrollbar(sv);
            return;
        }

        // Cap on the window height: the smallest of 72% of the screen, 520dp and the screen minus
        // both margins. Example: screenH 2340, density 2.625 gives min(1685, 1365, 2214) = 1365
        // px.
        int maxWinHeight = Math.min(
                Math.min((int) (screenH * MAX_HEIGHT_RATIO + 0.5f),
                        (int) (MAX_HEIGHT_DP * density + 0.5f)),
                screenH - verticalMargin * 2);

        int contentHeight = measureHeight(content, targetWidth);

        // Only shrink when the scroll view took part in the measure (measured height above 0).
        // Otherwise there is nothing to trade height against, and the full content height is used.
        if (contentHeight > maxWinHeight && sv != null && sv.getMeasuredHeight() > 0) {
            // Shrink the scroll view by the overflow, keeping the rest of the content (the chrome)
            // unchanged, but never below 96dp. Example: content 2000, scroll view 1700, so chrome
            // is 300; scrollMax = max(252, 1365 - 300) = 1065.
            int scrollMax = Math.max((int) (MIN_SCROLL_HEIGHT_DP * density + 0.5f),
                    maxWinHeight - (contentHeight - sv.getMeasuredHeight()));
            ViewGroup.LayoutParams lp = sv.getLayoutParams();
            lp.height = scrollMax;
            sv.setLayoutParams(lp);
            // Keep the scrollbar visible while the message overflows.
            sv.setScrollbarFadingEnabled(false);
            // Measure again with the fixed scroll height. If the 96dp floor applies, the result
            // can still exceed maxWinHeight, so the locked height is clamped.
            contentHeight = measureHeight(content, targetWidth);
            // Lock the height for later relayouts.
            lockedHeightPx = Math.min(contentHeight, maxWinHeight);
            w.setLayout(targetWidth, lockedHeightPx);
            return;
        }

        // Short content also locks its height. Later relayouts on this window, such as updateFrom,
        // keep this height until the dialog is dismissed.
        lockedHeightPx = contentHeight;
        w.setLayout(targetWidth, contentHeight);
    }

    /** Shows an arrow button in arrow mode; a null action greys it out and disables it. */
    private void bindArrow(@Nullable ImageButton btn, @Nullable Runnable action) {
        // Outside arrow mode the arrows are left as the layout defines them, and updateFrom does
        // not change them.
        if (btn == null || !arrowsVisible) {
            return;
        }

        btn.setVisibility(View.VISIBLE);

        btn.setEnabled(action != null);
        btn.setAlpha(action != null ? 1.0f : 0.45f);

        // The listener is cleared for a null action, so an action bound before updateFrom cannot
        // still fire.
        btn.setOnClickListener(action == null ? null : v -> action.run());
    }

    private static int measureHeight(View v, int widthPx) {
        // The width is exact and the height unbounded, so the content reports its full natural
        // height at that width.
        int wSpec = View.MeasureSpec.makeMeasureSpec(widthPx, View.MeasureSpec.EXACTLY);
        int hSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        v.measure(wSpec, hSpec);
        return v.getMeasuredHeight();
    }

    private String str(@StringRes int id) {
        // Gives an empty string when there is no activity.
        return activity == null ? "" : activity.getString(id);
    }

    /**
     * Moves the dialog window with a touch drag. A mostly vertical movement that starts inside an
     * overflowing message area is left to the scroll view instead.
     */
    private final class DragMover {

        /**
         * Marks the down position as untracked. Raw coordinates of -1 therefore look the same as
         * no gesture.
         */
        private static final int INVALID = -1;

        private final View content;

        /** A gesture has started with a valid content size. */
        private boolean armed;

        /** Movement passed the touch slop and the window is being dragged. */
        private boolean dragging;

        /** The current gesture was left to the message scroll view. */
        private boolean handedOver;

        /** Raw down position; INVALID when no gesture is tracked. */
        private float downRawX = INVALID;
        private float downRawY = INVALID;

        /** Content position on screen at gesture start. */
        private int baseLeft;
        private int baseTop;

        /** Content size at gesture start. */
        private int winW;
        private int winH;

        /** Visible display frame, reused on each move. */
        private final Rect frame = new Rect();

        /** Message scroll view; drags starting inside it may scroll instead. */
        @Nullable private ScrollView scrollRegion;

        DragMover(View content) {
            this.content = content;
        }

        void bindScrollRegion(@Nullable ScrollView scrollView) {
            this.scrollRegion = scrollView;
        }

        /**
         * Called first from the window's {@code dispatchTouchEvent}.
         *
         * @return {@code true} if the event was consumed by a drag.
         */
        boolean handleWindowTouch(MotionEvent event) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    if (!beginGesture(event)) {
                        return false;
                    }
                    armed = true;
                    dragging = false;
                    handedOver = false;
                    // The down is never consumed, so buttons and the scroll view still receive it.
                    // Only the later moves of a real drag are taken.
                    return false;
                case MotionEvent.ACTION_MOVE:
                    // handedOver stays set for the rest of the gesture, so the scroll view keeps
                    // the movement even if it later turns horizontal.
                    if (!armed || downRawX == INVALID || handedOver) {
                        return false;
                    }
                    // Raw screen coordinates are used because the window moves under the finger.
                    // Window-relative coordinates would shift with every move and feed back into
                    // the delta.
                    float deltaX = event.getRawX() - downRawX;
                    float deltaY = event.getRawY() - downRawY;
                    if (!dragging) {
                        int slop = ViewConfiguration.get(content.getContext()).getScaledTouchSlop();
                        if (Math.abs(deltaX) < slop && Math.abs(deltaY) < slop) {
                            // Still within the touch slop
                            return false;
                        }
                        // Vertical movement over overflowing text scrolls instead
                        if (isInScrollRegion(event) && shouldScrollWin(deltaX, deltaY)) {
                            handedOver = true;
                            return false;
                        }
                        dragging = true;
                    }
                    // The new position is the content's screen position at the down plus the
                    // finger's total offset, not an increment from the last move.
                    moveWindowTo(baseLeft + Math.round(deltaX), baseTop + Math.round(deltaY));
                    return true;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    if (!armed) {
                        return false;
                    }
                    boolean wasDragging = dragging;
                    armed = false;
                    reset();
                    // Consume the end of a drag so it isn't taken as a click.
                    return wasDragging;
                case MotionEvent.ACTION_POINTER_DOWN:
                    // A second finger ends the gesture.
                    reset();
                    return false;
                default:
                    return false;
            }
        }

        /** Records the down position and content bounds; false if the content has no size. */
        private boolean beginGesture(MotionEvent event) {
            downRawX = event.getRawX();
            downRawY = event.getRawY();
            int[] loc = new int[2];
            content.getLocationOnScreen(loc);
            baseLeft = loc[0];
            baseTop = loc[1];
            winW = content.getWidth();
            winH = content.getHeight();
            dragging = false;
            // A content with no size does not arm the gesture, and the moves that follow are
            // ignored.
            return winW > 0 && winH > 0;
        }

        private void reset() {
            downRawX = INVALID;
            downRawY = INVALID;
            dragging = false;
            armed = false;
            handedOver = false;
        }

        /** Whether the event lies within the message scroll view. */
        private boolean isInScrollRegion(MotionEvent event) {
            return scrollRegion != null && hitTest(scrollRegion, event);
        }

        private boolean hitTest(View view, MotionEvent event) {
            int[] loc = new int[2];
            view.getLocationOnScreen(loc);
            float rawX = event.getRawX();
            float rawY = event.getRawY();
            // The bounds are half-open: the left and top edges count as inside, the right and
            // bottom edges do not.
            return rawX >= loc[0] && rawX < loc[0] + view.getWidth()
                    && rawY >= loc[1] && rawY < loc[1] + view.getHeight();
        }

        /** Whether the message overflows and the movement is at least as vertical as horizontal. */
        private boolean shouldScrollWin(float deltaX, float deltaY) {
            View sv = content.findViewById(R.id.svNoticeMessage);
            if (!(sv instanceof ScrollView)) {
                return false;
            }
            ScrollView scroll = (ScrollView) sv;
            if (scroll.getChildCount() == 0) {
                return false;
            }
            View child = scroll.getChildAt(0);
            // Only a child taller than the scroll view can scroll. Otherwise the drag moves the
            // window.
            if (child.getHeight() <= scroll.getHeight()) {
                return false;
            }
            // Equal horizontal and vertical movement counts as vertical, so a diagonal drag
            // scrolls.
            return Math.abs(deltaY) >= Math.abs(deltaX);
        }

        private void moveWindowTo(int wantedLeft, int wantedTop) {
            if (winW <= 0 || winH <= 0) {
                return;
            }
            content.getWindowVisibleDisplayFrame(frame);
            // An empty visible frame gives no bounds to clamp against, so the window is left where
            // it is.
            if (frame.width() <= 0 || frame.height() <= 0) {
                return;
            }
            int nx = clampInt(wantedLeft, frame.left, frame.right - winW);
            int ny = clampInt(wantedTop, frame.top, frame.bottom - winH);
            // Remember the position for later relayouts.
            dragLeftPx = nx;
            dragTopPx = ny;
            dragPositionKnown = true;
            Window w = liveDialog == null ? null : liveDialog.getWindow();
            if (w == null) {
                return;
            }
            // Position the window by its top-left corner.
            WindowManager.LayoutParams wlp = w.getAttributes();
            wlp.gravity = Gravity.TOP | Gravity.START;
            // Screen coordinates become offsets from the frame's top-left corner, matching the
            // TOP|START gravity set above.
            wlp.x = nx - frame.left;
            wlp.y = ny - frame.top;
            wlp.width = winW;
            wlp.height = winH;
            w.setAttributes(wlp);
        }

        private int clampInt(int value, int min, int max) {
            // When the window is larger than the frame, the range is empty and the window is
            // pinned to the frame's top or left edge.
            if (min > max) {
                return min;
            }
            return Math.max(min, Math.min(max, value));
        }
    }

    /**
     * Window callback that offers touches to the {@link DragMover} first and forwards everything
     * to the original callback (a no-op callback if there was none).
     */
    private final class DragWindowCallback implements Window.Callback {

        private final Window.Callback delegate;
        private final DragMover mover;

        DragWindowCallback(@Nullable Window.Callback delegate, DragMover mover) {
            // A window without a callback gets a no-op one. Every forwarded call then has a target
            // and returns false, null or nothing.
            this.delegate = delegate != null ? delegate : new android.view.Window.Callback() {
                @Override public boolean dispatchKeyEvent(android.view.KeyEvent event) {
                    return false;
                }

                @Override public boolean dispatchKeyShortcutEvent(android.view.KeyEvent event) {
                    return false;
                }

                @Override public boolean dispatchTouchEvent(MotionEvent event) {
                    return false;
                }

                @Override public boolean dispatchTrackballEvent(MotionEvent event) {
                    return false;
                }

                @Override public boolean dispatchGenericMotionEvent(MotionEvent event) {
                    return false;
                }

                @Override public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event) {
                    return false;
                }

                @Override public View onCreatePanelView(int featureId) {
                    return null;
                }

                @Override public boolean onCreatePanelMenu(int featureId, android.view.Menu menu) {
                    return false;
                }

                @Override public boolean onPreparePanel(int featureId, View v, android.view.Menu menu) {
                    return false;
                }

                @Override public boolean onMenuOpened(int featureId, android.view.Menu menu) {
                    return false;
                }

                @Override public boolean onMenuItemSelected(int featureId, android.view.MenuItem item) {
                    return false;
                }

                @Override public void onWindowAttributesChanged(android.view.WindowManager.LayoutParams attrs) { }

                @Override public void onContentChanged() { }

                @Override public void onWindowFocusChanged(boolean hasFocus) { }

                @Override public void onAttachedToWindow() { }

                @Override public void onDetachedFromWindow() { }

                @Override public void onPanelClosed(int featureId, android.view.Menu menu) { }

                @Override public boolean onSearchRequested() {
                    return false;
                }

                @Override public boolean onSearchRequested(android.view.SearchEvent searchEvent) {
                    return false;
                }

                @Override public android.view.ActionMode onWindowStartingActionMode(android.view.ActionMode.Callback callback) {
                    return null;
                }

                @Override public android.view.ActionMode onWindowStartingActionMode(android.view.ActionMode.Callback callback, int type) {
                    return null;
                }

                @Override public void onActionModeStarted(android.view.ActionMode mode) { }

                @Override public void onActionModeFinished(android.view.ActionMode mode) { }
            };
            this.mover = mover;
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent event) {
            // A touch consumed by a drag never reaches the content views.
            if (mover.handleWindowTouch(event)) {
                return true; // Consumed by the drag
            }
            return delegate.dispatchTouchEvent(event);
        }

        @Override
        public boolean dispatchKeyEvent(android.view.KeyEvent event) {
            return delegate.dispatchKeyEvent(event);
        }

        @Override
        public boolean dispatchKeyShortcutEvent(android.view.KeyEvent event) {
            return delegate.dispatchKeyShortcutEvent(event);
        }

        @Override
        public boolean dispatchTrackballEvent(MotionEvent event) {
            return delegate.dispatchTrackballEvent(event);
        }

        @Override
        public boolean dispatchGenericMotionEvent(MotionEvent event) {
            return delegate.dispatchGenericMotionEvent(event);
        }

        @Override
        public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event) {
            return delegate.dispatchPopulateAccessibilityEvent(event);
        }

        @Override
        public View onCreatePanelView(int featureId) {
            return delegate.onCreatePanelView(featureId);
        }

        @Override
        public boolean onCreatePanelMenu(int featureId, android.view.Menu menu) {
            return delegate.onCreatePanelMenu(featureId, menu);
        }

        @Override
        public boolean onPreparePanel(int featureId, View v, android.view.Menu menu) {
            return delegate.onPreparePanel(featureId, v, menu);
        }

        @Override
        public boolean onMenuOpened(int featureId, android.view.Menu menu) {
            return delegate.onMenuOpened(featureId, menu);
        }

        @Override
        public boolean onMenuItemSelected(int featureId, android.view.MenuItem item) {
            return delegate.onMenuItemSelected(featureId, item);
        }

        @Override
        public void onWindowAttributesChanged(android.view.WindowManager.LayoutParams attrs) {
            delegate.onWindowAttributesChanged(attrs);
        }

        @Override
        public void onContentChanged() {
            delegate.onContentChanged();
        }

        @Override
        public void onWindowFocusChanged(boolean hasFocus) {
            delegate.onWindowFocusChanged(hasFocus);
        }

        @Override
        public void onAttachedToWindow() {
            delegate.onAttachedToWindow();
        }

        @Override
        public void onDetachedFromWindow() {
            delegate.onDetachedFromWindow();
        }

        @Override
        public void onPanelClosed(int featureId, android.view.Menu menu) {
            delegate.onPanelClosed(featureId, menu);
        }

        @Override
        public boolean onSearchRequested() {
            return delegate.onSearchRequested();
        }

        @Override
        public boolean onSearchRequested(android.view.SearchEvent searchEvent) {
            return delegate.onSearchRequested(searchEvent);
        }

        @Override
        public android.view.ActionMode onWindowStartingActionMode(android.view.ActionMode.Callback callback) {
            return delegate.onWindowStartingActionMode(callback);
        }

        @Override
        public android.view.ActionMode onWindowStartingActionMode(android.view.ActionMode.Callback callback, int type) {
            return delegate.onWindowStartingActionMode(callback, type);
        }

        @Override
        public void onActionModeStarted(android.view.ActionMode mode) {
            delegate.onActionModeStarted(mode);
        }

        @Override
        public void onActionModeFinished(android.view.ActionMode mode) {
            delegate.onActionModeFinished(mode);
        }
    }
}
