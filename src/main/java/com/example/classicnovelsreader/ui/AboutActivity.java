package com.example.classicnovelsreader.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.example.classicnovelsreader.R;
import com.example.classicnovelsreader.model.Announcement;
import com.example.classicnovelsreader.model.BookSku;
import com.example.classicnovelsreader.model.FeedbackMessage;
import com.example.classicnovelsreader.model.FeedbackThread;
import com.example.classicnovelsreader.utils.ApiClient;
import com.example.classicnovelsreader.utils.ManualRepository;
import com.example.classicnovelsreader.utils.PriceNotices;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.List;

/**
 * 关于：使用说明、版权声明、公告（含价格一览）与意见反馈四个标签页。
 * FOCUS_PRICE=true 时打开公告页并把价格一览排在最前；{@link #openFeedback} 直接打开反馈页。
 */
public class AboutActivity extends AppCompatActivity {

    /**
     * Extra keys read in onCreate; when both are true the price focus wins and the notice tab
     * opens.
     */
    private static final String EXTRA_FOCUS_PRICE = "FOCUS_PRICE";
    private static final String EXTRA_FOCUS_FEEDBACK = "FOCUS_FEEDBACK";
    /**
     * Tab indexes; they must match the order of tabs, scrolls and TAB_COLORS as built in onCreate.
     */
    private static final int TAB_GUIDE = 0, TAB_COPYRIGHT = 1, TAB_NOTICE = 2, TAB_FEEDBACK = 3;
    /** 反馈正文上限（字）与附图上限（字节），与服务端一致。 */
    private static final int MAX_FEEDBACK_CHARS = 500;
    /**
     * 5 * 1024 * 1024 = 5,242,880 bytes; onImagePicked rejects anything longer.
     */
    private static final int MAX_IMAGE_BYTES = 5 * 1024 * 1024;
    /** 公告已读位置：看过的最大公告 id。 */
    private static final String PREF = "reader_about";
    /**
     * Holds the highest id written by markNoticesSeen; it never decreases, because the write is
     * skipped unless the new id is larger.
     */
    private static final String KEY_NOTICE_SEEN = "notice_seen_id";

    /**
     * Unselected background per tab, indexed by the TAB_ constants; the selected tab uses one
     * shared color instead.
     */
    private static final int[] TAB_COLORS = {R.color.about_tab_bg_guide, R.color.about_tab_bg_copyright,
            R.color.about_tab_bg_notice, R.color.about_tab_bg_feedback};

    private LinearLayout[] tabs;
    private View[] scrolls;
    /**
     * Stays -1 until onCreate calls selectTab, so no tab matches before then.
     */
    private int currentTab = -1;
    /**
     * Fixed from the intent for the life of the activity; it decides whether the price list is
     * rendered before or after the announcements.
     */
    private boolean focusPrice;

    private TextView tvStatus;
    private LinearLayout guideContainer;
    private LinearLayout copyrightContainer;
    private LinearLayout noticeContainer;
    private LinearLayout feedbackContainer;
    private View dotNotice;
    private View dotFeedback;
    private View feedbackComposer;
    private View lnFeedbackAnonNotice;
    private View lnFeedbackImagePreview;
    private ImageView ivFeedbackImagePreview;
    private EditText etFeedback;
    private TextView btnFeedbackSend;

    /** 上次拉到的公告；拉取失败时保留。 */
    private List<Announcement> notices;
    /**
     * True after a failed fetch; renderNotices then shows a failure line above whatever older list
     * is still kept.
     */
    private boolean noticeFailed;
    /**
     * Largest announcement id from the last successful fetch, or 0 for an empty list, which never
     * lights the dot.
     */
    private long newestNoticeId;

    /** 选中的附图：原始字节、类型与宽高；null = 纯文字。 */
    private byte[] pickedImage;
    private String pickedMime;
    private int pickedW;
    private int pickedH;
    /**
     * Set through setSending while an upload or post is in flight; sendFeedback returns early
     * while it is true, so one tap cannot send twice.
     */
    private boolean sending;

    /**
     * Kept in a field so onPause removes the same listener instance that onResume added.
     */
    private final BookSku.PriceChangeListener priceChangeListener = this::renderNotices;

    /**
     * Registered during field initialization, before the activity is created, as the Activity
     * Result API requires; onImagePicked gets null when the user cancels.
     */
    private final ActivityResultLauncher<String> imagePicker =
            registerForActivityResult(new ActivityResultContracts.GetContent(), this::onImagePicked);

    /** 反馈入口（下架书提示里的“去反馈”）：直接打开反馈页。 */
    public static void openFeedback(Activity activity) {
        // Only the feedback extra is set, so the feedback tab opens and the price list sits after
        // the announcements.
        activity.startActivity(new Intent(activity, AboutActivity.class).putExtra(EXTRA_FOCUS_FEEDBACK, true));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        androidx.activity.EdgeToEdge.enable(this);
        setContentView(R.layout.activity_about);

        // With edge-to-edge on, the root view is padded by the system bar insets so content is not
        // drawn under the status or navigation bar.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            return insets;
        });

        tvStatus = findViewById(R.id.tvStatus);
        guideContainer = findViewById(R.id.guideContainer);
        copyrightContainer = findViewById(R.id.copyrightContainer);
        noticeContainer = findViewById(R.id.noticeContainer);
        feedbackContainer = findViewById(R.id.feedbackContainer);
        dotNotice = findViewById(R.id.dotNotice);
        dotFeedback = findViewById(R.id.dotFeedback);
        feedbackComposer = findViewById(R.id.feedbackComposer);
        lnFeedbackAnonNotice = findViewById(R.id.lnFeedbackAnonNotice);
        lnFeedbackImagePreview = findViewById(R.id.lnFeedbackImagePreview);
        ivFeedbackImagePreview = findViewById(R.id.ivFeedbackImagePreview);
        etFeedback = findViewById(R.id.etFeedback);
        btnFeedbackSend = findViewById(R.id.btnFeedbackSend);

        // Both arrays are indexed by the TAB_ constants, and selectTab walks them in step.
        tabs = new LinearLayout[]{findViewById(R.id.tabGuide), findViewById(R.id.tabCopyright),
                findViewById(R.id.tabNotice), findViewById(R.id.tabFeedback)};
        scrolls = new View[]{findViewById(R.id.scrollGuide), findViewById(R.id.scrollCopyright),
                findViewById(R.id.scrollNotice), findViewById(R.id.scrollFeedback)};
        // Copying i into a final local gives each click listener its own tab index.
        for (int i = 0; i < tabs.length; i++) {
            final int tab = i;
            tabs[i].setOnClickListener(v -> selectTab(tab));
        }

        findViewById(R.id.tvBack).setOnClickListener(v -> finish());
        findViewById(R.id.tvRefresh).setOnClickListener(v -> reload());
        findViewById(R.id.btnFeedbackSignIn)
                .setOnClickListener(v -> startActivity(new Intent(this, RegisterActivity.class)));
        findViewById(R.id.btnFeedbackImage).setOnClickListener(v -> imagePicker.launch("image/*"));
        findViewById(R.id.btnFeedbackImageRemove).setOnClickListener(v -> clearPickedImage());
        btnFeedbackSend.setOnClickListener(v -> sendFeedback());

        focusPrice = getIntent().getBooleanExtra(EXTRA_FOCUS_PRICE, false);
        // Price focus beats feedback focus; with neither extra the guide tab opens.
        selectTab(focusPrice ? TAB_NOTICE
                : getIntent().getBooleanExtra(EXTRA_FOCUS_FEEDBACK, false) ? TAB_FEEDBACK : TAB_GUIDE);
        // Feedback is not loaded here because onResume, which always follows onCreate, loads it.
        loadManual();
        loadNotices();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 从登录页回来时账号可能已变：刷新提示并重拉反馈
        lnFeedbackAnonNotice.setVisibility(ApiClient.signedInPhone(this) == null ? View.VISIBLE : View.GONE);
        loadFeedback();
        // 价格一览：仅在前台时随价格变动重绘
        BookSku.addPriceChangeListener(priceChangeListener);
        // The listener is added before the sync is requested, and renderNotices also runs once
        // directly so the list shows the prices already known.
        ApiClient.syncProductPrices(this);
        renderNotices();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with the add in onResume; each resume adds the same instance again after this
        // removal.
        BookSku.removePriceChangeListener(priceChangeListener);
    }

    /**
     * Refresh button handler; unlike onResume it also reloads the manual, and the notice list is
     * redrawn when loadNotices' callback arrives.
     */
    private void reload() {
        ApiClient.syncProductPrices(this);
        loadManual();
        loadNotices();
        loadFeedback();
    }

    /**
     * Restyles every tab, shows only the matching scroll view and shows the composer only on the
     * feedback tab. Opening the notice tab records announcements as seen. Opening the feedback tab
     * clears the dot and marks replies read only when the dot was showing, so no read request is
     * sent when nothing was unread.
     */
    private void selectTab(int tab) {
        currentTab = tab;
        for (int i = 0; i < tabs.length; i++) {
            boolean on = i == tab;
            tabs[i].setBackgroundColor(getColor(on ? R.color.about_tab_bg_selected : TAB_COLORS[i]));
            ((TextView) tabs[i].getChildAt(0))
                    .setTextColor(getColor(on ? R.color.about_tab_text_selected : R.color.text_primary));
            scrolls[i].setVisibility(on ? View.VISIBLE : View.GONE);
        }
        feedbackComposer.setVisibility(tab == TAB_FEEDBACK ? View.VISIBLE : View.GONE);
        if (tab == TAB_NOTICE) {
            markNoticesSeen();
        } else if (tab == TAB_FEEDBACK && dotFeedback.getVisibility() == View.VISIBLE) {
            dotFeedback.setVisibility(View.GONE);
            ApiClient.markFeedbackReadAsync(this);
        }
    }

    // ---------- 使用说明 / 版权声明 ----------

    private void loadManual() {
        // Shown until the repository callback replaces it with an online, offline or offline-empty
        // status.
        tvStatus.setText(R.string.about_status_loading);
        // 先同步吐本地缓存或内置说明，再异步用云端的刷新
        ManualRepository.loadAsync(this, (doc, fromRemote, errorMsg) -> {
            // The callback can arrive after the user has left the screen; a destroyed activity's
            // views are left alone.
            if (isDestroyed()) return;
            // No document from any source: both tabs show the same error message.
            if (doc == null) {
                tvStatus.setText(R.string.about_status_offline_empty);
                guideContainer.removeAllViews();
                copyrightContainer.removeAllViews();
                addText(guideContainer, getString(R.string.about_load_failed, errorMsg));
                addText(copyrightContainer, getString(R.string.about_load_failed, errorMsg));
                return;
            }
            String label = ManualRepository.versionLabel(doc);
            // fromRemote picks the online or the offline status string; both carry the document's
            // version label.
            tvStatus.setText(getString(fromRemote ? R.string.about_status_online : R.string.about_status_offline, label));
            fillManual(guideContainer, doc, ManualRepository.GROUP_GUIDE);
            fillManual(copyrightContainer, doc, ManualRepository.GROUP_COPYRIGHT);
        });
    }

    /**
     * Rebuilds box from only the sections whose group equals the given group, in document order.
     * Sections with an empty title get no header. Image blocks become an inflated image item with
     * an optional caption; every other block type becomes a text line, bold for headings. When
     * nothing lands in box, a placeholder line is added so the tab is never blank.
     */
    private void fillManual(LinearLayout box, ManualRepository.Doc doc, String group) {
        box.removeAllViews();
        for (ManualRepository.Section section : doc.sections) {
            if (!group.equals(section.group)) continue;
            if (!section.title.isEmpty()) addSection(box, section.title);
            for (ManualRepository.Block block : section.blocks) {
                if (ManualRepository.Block.TYPE_IMAGE.equals(block.type)) {
                    // Inflating against box without attaching gives the item LinearLayout params
                    // before addView.
                    View item = getLayoutInflater().inflate(R.layout.item_about_image, box, false);
                    ManualRepository.loadImage(item.findViewById(R.id.ivBlockImage), block.image);
                    TextView caption = item.findViewById(R.id.tvBlockCaption);
                    caption.setText(block.caption);
                    // An empty caption is hidden rather than left as a blank line.
                    caption.setVisibility(block.caption.isEmpty() ? View.GONE : View.VISIBLE);
                    box.addView(item);
                } else {
                    TextView tv = addText(box, block.text);
                    if (ManualRepository.Block.TYPE_HEADING.equals(block.type)) {
                        tv.setTypeface(Typeface.DEFAULT_BOLD);
                    }
                }
            }
        }
        if (box.getChildCount() == 0) addText(box, getString(R.string.about_tab_empty));
    }

    // ---------- 公告 + 价格一览 ----------

    private void loadNotices() {
        // The callback gets null on failure, or the full list, possibly empty, on success.
        ApiClient.loadAnnouncementsAsync(this, list -> {
            if (isDestroyed()) return;
            // null = 拉取失败：保留上次的列表
            noticeFailed = list == null;
            if (list != null) {
                notices = list;
                newestNoticeId = 0;
                // Example: ids 3, 7 and 5 give newestNoticeId 7; the dot lights only when the
                // stored seen id is below 7.
                for (Announcement a : list) newestNoticeId = Math.max(newestNoticeId, a.getId());
                // When the notice tab is already showing, the list is recorded as seen instead of
                // lighting the dot.
                if (currentTab == TAB_NOTICE) {
                    markNoticesSeen();
                } else if (newestNoticeId > prefs().getLong(KEY_NOTICE_SEEN, 0)) {
                    dotNotice.setVisibility(View.VISIBLE);
                }
            }
            // Also runs on failure, so the failure line appears while the earlier list stays
            // visible.
            renderNotices();
        });
    }

    /**
     * Hides the dot and raises the stored seen id to newestNoticeId; before any successful fetch
     * newestNoticeId is 0, so nothing is written.
     */
    private void markNoticesSeen() {
        dotNotice.setVisibility(View.GONE);
        if (newestNoticeId > prefs().getLong(KEY_NOTICE_SEEN, 0)) {
            prefs().edit().putLong(KEY_NOTICE_SEEN, newestNoticeId).apply();
        }
    }

    private SharedPreferences prefs() {
        return getSharedPreferences(PREF, MODE_PRIVATE);
    }

    /**
     * Rebuilds the whole notice tab on fetch results, on resume and on every price change. The
     * order is section header, optional failure line, then the empty line or the cards, with the
     * price list first or last depending on focusPrice. While notices is still null, neither cards
     * nor the empty line appear.
     */
    private void renderNotices() {
        noticeContainer.removeAllViews();
        // 从选书页的涨价提示进来时，价格一览排在最前
        if (focusPrice) addPriceList();
        addSection(noticeContainer, getString(R.string.about_notice_section));
        if (noticeFailed) addText(noticeContainer, getString(R.string.about_notice_load_failed));
        if (notices != null && notices.isEmpty()) addText(noticeContainer, getString(R.string.about_notice_empty));
        if (notices != null) {
            for (Announcement a : notices) {
                View item = getLayoutInflater().inflate(R.layout.item_about_notice, noticeContainer, false);
                // A pinned announcement gets its own card background and a visible pinned tag.
                item.setBackgroundResource(a.isPinned() ? R.drawable.bg_about_notice_pinned : R.drawable.bg_about_notice_card);
                ((TextView) item.findViewById(R.id.tvNoticeTitle)).setText(a.getTitle());
                ((TextView) item.findViewById(R.id.tvNoticeBody)).setText(a.getBody());
                ((TextView) item.findViewById(R.id.tvNoticeTime)).setText(a.getPublishDate());
                item.findViewById(R.id.tvNoticePinned).setVisibility(a.isPinned() ? View.VISIBLE : View.GONE);
                noticeContainer.addView(item);
            }
        }
        if (!focusPrice) addPriceList();
    }

    /**
     * Adds one line per book from PriceNotices: unlisted books say so, books without a notice show
     * the current price, and books with one show the current price, effective date, direction and
     * new price. Direction compares the notice cents with the current cents: 1200 now and 1500
     * noticed reads as a rise, 1500 now and 1200 noticed as a drop, and equal cents also reads as
     * a drop.
     */
    private void addPriceList() {
        addSection(noticeContainer, getString(R.string.about_price_intro));
        boolean anyChange = false;
        for (PriceNotices.BookPriceLine line : PriceNotices.bookPriceLines(this)) {
            String price = BookSku.formatPrice(line.currentCents);
            if (!line.listed) {
                addText(noticeContainer, getString(R.string.about_price_unlisted, line.bookName));
            } else if (line.notice == null) {
                addText(noticeContainer, getString(R.string.about_price_current, line.bookName, price));
            } else {
                anyChange = true;
                addText(noticeContainer, getString(R.string.about_price_line_with_change, line.bookName, price,
                        BookSku.formatNoticeDate(line.notice.effectiveAtMillis),
                        getString(line.notice.cents > line.currentCents ? R.string.about_price_up : R.string.about_price_down),
                        BookSku.formatPrice(line.notice.cents)));
            }
        }
        // With no book carrying a notice, or no lines at all, a single no-change line is added.
        if (!anyChange) addText(noticeContainer, getString(R.string.about_price_none));
        // The footnote uses the caption color to set it apart from the price lines.
        addText(noticeContainer, getString(R.string.about_price_footnote)).setTextColor(getColor(R.color.reader_caption));
    }

    // ---------- 反馈 ----------

    private void loadFeedback() {
        // A null thread means failure; message then supplies the text shown in place of the
        // conversation.
        ApiClient.loadFeedbackAsync(this, (thread, message) -> {
            if (isDestroyed()) return;
            if (thread == null) {
                feedbackContainer.removeAllViews();
                addText(feedbackContainer, getString(R.string.about_feedback_load_failed, message));
                return;
            }
            renderFeedback(thread);
        });
    }

    /**
     * Rebuilds the conversation with one bubble per message: admin messages on the start side,
     * user messages on the end side. A waiting-for-reply line follows when the last message is the
     * user's. Unread admin replies are marked read at once if the feedback tab is showing;
     * otherwise the dot lights.
     */
    private void renderFeedback(FeedbackThread thread) {
        feedbackContainer.removeAllViews();
        if (thread.isEmpty()) addText(feedbackContainer, getString(R.string.about_feedback_empty));
        for (FeedbackMessage m : thread.getMessages()) {
            View bubble = getLayoutInflater().inflate(R.layout.item_about_feedback, feedbackContainer, false);
            bubble.setBackgroundResource(m.isFromAdmin() ? R.drawable.bg_about_bubble_admin : R.drawable.bg_about_bubble_user);
            ((LinearLayout.LayoutParams) bubble.getLayoutParams()).gravity = m.isFromAdmin() ? Gravity.START : Gravity.END;
            TextView text = bubble.findViewById(R.id.tvBubbleText);
            text.setText(m.getContent());
            // Image-only messages have empty content; hiding the text view avoids a blank line in
            // the bubble.
            text.setVisibility(m.getContent().isEmpty() ? View.GONE : View.VISIBLE);
            ((TextView) bubble.findViewById(R.id.tvBubbleTime)).setText(m.getTimeLabel());
            if (m.hasImage()) {
                ImageView image = bubble.findViewById(R.id.tvBubbleImage);
                image.setVisibility(View.VISIBLE);
                // The image view is shown right away and filled when the bitmap arrives; a null
                // bitmap leaves it empty and not clickable.
                ApiClient.loadFeedbackImageAsync(this, m.getAttachment(), bitmap -> {
                    if (bitmap == null) return;
                    image.setImageBitmap(bitmap);
                    image.setOnClickListener(v -> ImagePreviewDialog.show(this, bitmap));
                });
            }
            feedbackContainer.addView(bubble);
        }
        List<FeedbackMessage> messages = thread.getMessages();
        // Example: messages user, admin, user end with a user message, so the waiting line shows;
        // a thread ending with an admin message shows nothing, and an empty thread skips the
        // check.
        if (!messages.isEmpty() && !messages.get(messages.size() - 1).isFromAdmin()) {
            addText(feedbackContainer, getString(R.string.about_feedback_waiting_reply)).setGravity(Gravity.END);
        }
        // 有管理员的未读回复：正在看反馈页就标为已读，否则亮红点
        if (thread.getUnreadCount() > 0 && currentTab == TAB_FEEDBACK) {
            ApiClient.markFeedbackReadAsync(this);
        }
        // The dot shows only when there are unread replies and another tab is active.
        dotFeedback.setVisibility(thread.getUnreadCount() > 0 && currentTab != TAB_FEEDBACK ? View.VISIBLE : View.GONE);
    }

    /**
     * Reads the picked content into memory and rejects it when it is too large or its bounds
     * cannot be decoded. Otherwise it stores the bytes, MIME type and size, then shows a
     * downscaled preview. An earlier picked image is replaced only on success; after a failed pick
     * it stays as it was.
     */
    private void onImagePicked(Uri uri) {
        if (uri == null) return; // 取消选择
        byte[] bytes = null;
        try (InputStream in = getContentResolver().openInputStream(uri)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[16 * 1024];
            int n;
            // 多读一个字节即可判定超限
            while (out.size() <= MAX_IMAGE_BYTES && (n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
            bytes = out.toByteArray();
        } catch (Exception e) {
            // 读不到：按选图失败处理
        }
        // Example: a 6 MB file stops once more than 5,242,880 bytes are buffered and is rejected;
        // a file of exactly 5,242,880 bytes reads to its end and passes.
        if (bytes != null && bytes.length > MAX_IMAGE_BYTES) {
            toast(getString(R.string.about_feedback_image_too_large));
            return;
        }
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        // bytes stays null when the stream could not be opened or read; no bounds are decoded
        // then, and the check below reports a failed pick.
        if (bytes != null) BitmapFactory.decodeByteArray(bytes, 0, bytes.length, opts);
        // The bounds-only decode yields positive width and height only for data BitmapFactory can
        // read; anything else counts as a failed pick.
        if (opts.outWidth <= 0 || opts.outHeight <= 0) {
            toast(getString(R.string.about_feedback_image_pick_failed));
            return;
        }
        pickedImage = bytes;
        pickedMime = opts.outMimeType;
        pickedW = opts.outWidth;
        pickedH = opts.outHeight;
        // 预览图缩到约 256 像素宽
        opts.inJustDecodeBounds = false;
        opts.inSampleSize = 1;
        while (pickedW / (opts.inSampleSize * 2) >= 256) opts.inSampleSize *= 2;
        ivFeedbackImagePreview.setImageBitmap(BitmapFactory.decodeByteArray(bytes, 0, bytes.length, opts));
        lnFeedbackImagePreview.setVisibility(View.VISIBLE);
    }

    /**
     * Also runs after a successful send; the stored dimensions return to 0 together with the
     * bytes.
     */
    private void clearPickedImage() {
        pickedImage = null;
        pickedMime = null;
        pickedW = 0;
        pickedH = 0;
        ivFeedbackImagePreview.setImageDrawable(null);
        lnFeedbackImagePreview.setVisibility(View.GONE);
    }

    /**
     * Validates, then sends. The text is trimmed first, so whitespace-only text with no image is
     * refused and the 500 limit applies to the trimmed length. Without an image one post is made.
     * With one, the image is uploaded first and the post carries the returned imageId plus the
     * stored width and height. Both paths end in onFeedbackPosted.
     */
    private void sendFeedback() {
        if (sending) return;
        String text = etFeedback.getText().toString().trim();
        if (text.isEmpty() && pickedImage == null) {
            toast(getString(R.string.about_feedback_empty_content));
            return;
        }
        if (text.length() > MAX_FEEDBACK_CHARS) {
            toast(getString(R.string.about_feedback_too_long, MAX_FEEDBACK_CHARS));
            return;
        }
        setSending(true);
        if (pickedImage == null) {
            ApiClient.postFeedbackAsync(this, text, this::onFeedbackPosted);
            return;
        }
        // 先传图拿 imageId，再带图发送
        btnFeedbackSend.setText(R.string.about_feedback_image_uploading);
        ApiClient.uploadFeedbackImageAsync(this, pickedImage, pickedMime, (imageId, message, bizCode) -> {
            if (isDestroyed()) return;
            // Upload failed: sending is reset so the user can retry, and the text and image stay
            // as entered.
            if (imageId == null) {
                setSending(false);
                toast(getString(R.string.about_feedback_image_failed, message));
                return;
            }
            btnFeedbackSend.setText(R.string.about_feedback_sending);
            ApiClient.postFeedbackAsync(this, text, imageId, pickedW, pickedH, this::onFeedbackPosted);
        });
    }

    /**
     * Shared completion for both send paths. On failure the message is toasted and the composer
     * keeps its text and image. On success the composer is cleared and the returned thread is
     * rendered, which also updates the dot and the waiting line.
     */
    private void onFeedbackPosted(FeedbackThread thread, String message) {
        if (isDestroyed()) return;
        setSending(false);
        if (thread == null) {
            toast(message);
            return;
        }
        etFeedback.setText("");
        clearPickedImage();
        renderFeedback(thread);
    }

    /**
     * The one place that changes the guard flag, the button's enabled state and its label
     * together.
     */
    private void setSending(boolean on) {
        sending = on;
        btnFeedbackSend.setEnabled(!on);
        btnFeedbackSend.setText(on ? R.string.about_feedback_sending : R.string.about_feedback_send);
    }

    // ---------- 小工具 ----------

    private void addSection(LinearLayout box, String title) {
        // Inflates without attaching, then adds, the same pattern as addText.
        View item = getLayoutInflater().inflate(R.layout.item_about_section, box, false);
        ((TextView) item.findViewById(R.id.tvSectionTitle)).setText(title);
        box.addView(item);
    }

    /**
     * Returns the added view so callers can restyle it: bold headings, the footnote color and the
     * end gravity of the waiting line.
     */
    private TextView addText(LinearLayout box, String text) {
        TextView tv = (TextView) getLayoutInflater().inflate(R.layout.item_about_text, box, false);
        tv.setText(text);
        box.addView(tv);
        return tv;
    }

    private void toast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }
}
