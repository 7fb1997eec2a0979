package com.example.classicnovelsreader.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.example.classicnovelsreader.R;
import com.example.classicnovelsreader.adapter.CatalogAdapter;
import com.example.classicnovelsreader.adapter.NotesAdapter;
import com.example.classicnovelsreader.adapter.ReaderAdapter;
import com.example.classicnovelsreader.model.BookManifest;
import com.example.classicnovelsreader.model.BookShelf;
import com.example.classicnovelsreader.model.BookSku;
import com.example.classicnovelsreader.model.Chapter;
import com.example.classicnovelsreader.model.Illustration;
import com.example.classicnovelsreader.model.MapArtwork;
import com.example.classicnovelsreader.model.MapOverview;
import com.example.classicnovelsreader.model.Note;
import com.example.classicnovelsreader.model.ReaderBlock;
import com.example.classicnovelsreader.model.RegionMap;
import com.example.classicnovelsreader.utils.AssetReader;
import com.example.classicnovelsreader.utils.CenterTapDetector;
import com.example.classicnovelsreader.utils.ChapterParser;
import com.example.classicnovelsreader.utils.EdgeOverscrollDetector;
import com.example.classicnovelsreader.utils.EdgeSwipeDetector;
import com.example.classicnovelsreader.utils.IllustrationCatalog;
import com.example.classicnovelsreader.utils.IllustrationLoader;
import com.example.classicnovelsreader.utils.IllustrationParser;
import com.example.classicnovelsreader.utils.ManifestParser;
import com.example.classicnovelsreader.utils.MapCatalog;
import com.example.classicnovelsreader.utils.NoteMarkSpan;
import com.example.classicnovelsreader.utils.NoteParser;
import com.example.classicnovelsreader.utils.PurchaseManager;
import com.example.classicnovelsreader.utils.ReaderSettingsManager;
import com.example.classicnovelsreader.utils.ReadingProgressManager;
import com.example.classicnovelsreader.utils.ReadingStyle;
import com.example.classicnovelsreader.utils.ZoomableImageView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class ReaderActivity extends AppCompatActivity
        implements ReaderAdapter.OnIllustrationClickListener {

    /**
     * Intent 额外参数：书籍作品 id，为空则用 {@link #DEFAULT_BOOK_ID}。
     */
    public static final String EXTRA_BOOK_ID = "BOOK_ID";
    public static final String EXTRA_CHAPTER_NO = "CHAPTER_NO";

    private static final String DEFAULT_BOOK_ID = "sg";
    private static final String TAG = "ReaderActivity";
    private static final int CARD_WIDTH_DP = 156;
    private static final int MAX_ATLAS_CARDS = 8;
    private static final float ATLAS_MAP_MAX_SCALE = 40f;
    private static final float MAP_FULL_MAX_EFFECTIVE_SCALE = 10f;
    // 全屏地图解码宽度 = 屏宽 × 此倍数。
    private static final int MAP_FULL_DECODE_OVERSAMPLE = 2;
    // 地名落点的放大倍数。
    private static final float PLACE_FOCUS_EFFECTIVE_SCALE = 2f;
    private static final long DRAWER_ANIM_MS = 240L;
    private static final long MAP_FADE_MS = 200L;
    // 地图黑白滤镜：按 0.299/0.587/0.114 亮度权重映射为灰度。
    private static final ColorFilter MAP_MONO_FILTER =
            new ColorMatrixColorFilter(new ColorMatrix(new float[]{
                    0.299f, 0.587f, 0.114f, 0f, 0f,
                    0.299f, 0.587f, 0.114f, 0f, 0f,
                    0.299f, 0.587f, 0.114f, 0f, 0f,
                    0f, 0f, 0f, 1f, 0f}));
    private static final long INTRO_PROGRESS_MS = 900L;
    private static final int MAX_PIN_BOTTOM_ATTEMPTS = 20;
    private static final long INTRO_STAY_MS = 2000L;
    private static final long INTRO_FADE_MS = 420L;
    private static final long INTRO_IMAGE_FADE_MS = 700L;
    private static final long RESUME_HINT_DELAY_MS = 250L;
    private static final long RESUME_HINT_FADE_MS = 300L;
    private static final long RESUME_HINT_STAY_MS = 2400L;
    private static final long CHAPTER_HINT_FADE_MS = 220L;
    private static final long PIN_BOTTOM_INTERVAL_MS = 50L;
    private static final int PAGE_CHARS = 500;
    private static final long VISIBLE_NOTES_DEBOUNCE_MS = 180L;
    private static final long PAGE_REFRESH_DEBOUNCE_MS = 140L;
    private static final long CATALOG_FILTER_DEBOUNCE_MS = 120L;
    // 抽屉文字相对正文字号的比例。
    private static final float DRAWER_RATIO_HINT = 0.61f;
    private static final float DRAWER_RATIO_TITLE = 1.00f;
    private static final float DRAWER_RATIO_CATALOG_TITLE = 1.06f;
    private static final float DRAWER_RATIO_BOOK_INFO = 0.72f;
    private static final float DRAWER_RATIO_EMPTY = 0.72f;
    // 注释弹窗文字相对正文字号的比例。
    private static final float NOTE_DIALOG_RATIO_TITLE = 1.06f;
    private static final float NOTE_DIALOG_RATIO_BODY = 0.92f;
    private static final long MENU_ANIM_DURATION = 180L;
    private static final int SCRIM_LIGHT = 0x1F000000;
    private static final int SCRIM_DARK = 0x7A000000;
    private static final float RIGHT_DRAWER_WIDTH_RATIO = 0.80f;
    private static final long BACK_ECHO_WINDOW_MS = 350L;

    // 调试：true=图册显示黑白，false=彩色。
    private boolean debugMapMono = true;

    private ReaderAdapter adapter;

    private RecyclerView recyclerViewContent;
    private TextView tvChapterTitle;
    private View layoutMenu;
    private TextView tvResumeHint;
    private TextView tvChapterSwitchHint;
    private EditText etPageNo;
    private TextView tvPageTotal;
    private Button btnPagePrev;
    private Button btnPageNext;
    private ImageButton btnPageFirst;
    private ImageButton btnPageLast;
    private Button btnOpenMaps;

    private BookManifest manifest;
    private String bookId;

    private final List<RegionMap> bookRegions = new ArrayList<>();
    private MapOverview bookOverview;
    private final List<MapArtwork> drawerMaps = new ArrayList<>();
    private boolean pinToBottom;
    private int pinToBottomAttempts;
    private CatalogAdapter catalogAdapter;
    private RecyclerView rvCatalog;
    private RecyclerView rvNotes;
    private NotesAdapter notesAdapter;

    private View drawerNotes;
    private TextView tvNotesTitle;
    private TextView tvNotesHint;
    private TextView tvNotesEmpty;
    private View drawerScrim;
    private boolean menuVisible;
    private boolean progressRestored;
    private boolean resumeHintShowing;
    private boolean introPending;
    private boolean introVisible;
    private boolean introResumed;
    private boolean introChapterApplied;
    private View overlayIntro;
    private ImageView ivIntroImage;
    private View introProgressFill;
    private ValueAnimator introProgressAnimator;
    private TextView tvIntroBook;
    private TextView tvIntroChapter;
    private TextView tvIntroMeta;
    private TextView tvIntroHint;
    private boolean pendingResumeHint;
    private View drawerCatalog;
    // 0=无抽屉，1=目录，2=笔记。
    private int openDrawer = 0;
    private Button btnNotesUnlock;
    private View btnDrawerHome;
    private View layoutNotesLocked;
    private TextView tvNotesLockedTitle;
    private TextView tvNotesLockedBody;
    private TextView tvCatalogTitle;
    private TextView tvCatalogBookInfo;
    private EditText etCatalogSearch;
    private View btnCatalogSearchClear;
    private TextView tvCatalogSearchInfo;
    private LinearLayout containerDrawerAtlas;
    private HorizontalScrollView scrollDrawerAtlas;

    private View overlayMapFull;
    private View layoutMapFullEmpty;
    private final List<RegionMap> currentRegions = new ArrayList<>();
    // 全屏地图当前显示的作品。
    private MapArtwork shownArtwork;
    private boolean restoreNotesDrawerAfterMap;
    private boolean fullMapClosing;

    private final List<Note> currentNotes = new ArrayList<>();
    private ZoomableImageView ivMapFull;
    private TextView tvMapFullTitle;
    private TextView tvMapFullCredit;
    private TextView tvMapFullEmptyTitle;
    private TextView tvMapFullEmptyBody;
    private RadioGroup rgTextSize;
    private RadioGroup rgTypeface;
    private RadioGroup rgTypefaceLatin;
    private TextView tvTypefaceWarning;

    private boolean unlocked;
    private boolean initialChapterLoaded;
    private final List<Note> visibleNotes = new ArrayList<>();
    private ReadingStyle readingStyle = ReadingStyle.ZH;
    private boolean syncingSettings;
    private int statusBarInset;
    private int menuBaseBottomMargin = -1;
    private boolean syncingPageInput;
    private final List<Illustration> allIllustrations = new ArrayList<>();
    private int currentChapterNo = 1;
    // 第 i 项之前的累计字数；长度 = 项数 + 1。
    private int[] pageCharBefore;
    private int pageTotalChars;
    private int pageCharsItemCount = -1;
    private int readerColumnInset = -1;
    private boolean swipeHandledThisGesture;
    private EdgeSwipeDetector edgeSwipeDetector;
    private NoticeDialog noteDialog;

    private final Runnable catalogFilterTask = this::applyCatalogFilter;
    private final Runnable updateVisibleNotesTask = this::updateVisibleNotes;
    private final Runnable introDismissTask = this::dismissIntro;
    private final Runnable showResumeHintTask = this::performShowResumeHint;
    private final Runnable hideResumeHintTask = this::dismissResumeHint;
    private final Runnable hideChapterHintTask = this::hideChapterSwitchHint;

    // 反复向下滚动，直到正文滚到底或超过尝试上限。
    private final Runnable pinToBottomTask = new Runnable() {
        @Override
        public void run() {
            if (!pinToBottom || adapter == null) {
                return;
            }
            if (isFinishing() || isDestroyed()) {
                pinToBottom = false;
                return;
            }
            if (!recyclerViewContent.canScrollVertically(1)) {
                pinToBottom = false;
                return;
            }
            if (++pinToBottomAttempts > MAX_PIN_BOTTOM_ATTEMPTS) {
                pinToBottom = false;
                return;
            }
            recyclerViewContent.scrollBy(0, recyclerViewContent.getHeight());
            recyclerViewContent.postDelayed(this, PIN_BOTTOM_INTERVAL_MS);
        }
    };

    private final Runnable pageJumpDoneTask = () -> {
        if (!isFinishing() && !isDestroyed() && menuVisible) {
            refreshPageBar();
        }
    };

    private final Runnable refreshPageBarTask = this::refreshPageBar;

    private long chapterHintStayMs() {
        return ReaderSettingsManager.getChapterHintSeconds(this) * 1000L;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getResources().getBoolean(R.bool.reader_lock_portrait)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        androidx.activity.EdgeToEdge.enable(this);
        setContentView(R.layout.activity_reader);

        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            statusBarInset = bars.top;
            applyDrawerBottomInset(bars.top);
            // 输入法弹出时抬起底部菜单。
            applyMenuImeLift(bars.bottom, insets.getInsets(WindowInsetsCompat.Type.ime()).bottom);
            return insets;
        });

        bookId = readBookIdFromIntent();
        introPending = savedInstanceState == null;
        initViews();
        setupDrawers();
        initReader();
        setupBackPress();

        // 后台预读阅读设置，完成后同步到界面。
        ReaderSettingsManager.preloadAllAsync(this, this::syncSettingsToUi);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            swipeHandledThisGesture = false;
            pinToBottom = false;   // 用户手动触摸时停止自动滚到底。
            if (recyclerViewContent != null) {
                recyclerViewContent.removeCallbacks(pinToBottomTask);
            }
        }
        if (edgeSwipeDetector != null && !isMapFullVisible() && !introVisible) {
            edgeSwipeDetector.onTouch(ev, findViewById(R.id.main));
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (manifest != null && adapter != null) {
            unlocked = PurchaseManager.isUnlocked(this, manifest);
            adapter.setUnlocked(isContentUnlocked());
            refreshNotes();
        }
    }

    /**
     * 当前章内容是否可用：全书已解锁，或当前章为免费章。
     */
    private boolean isContentUnlocked() {
        if (unlocked) {
            return true;
        }
        return PurchaseManager.isChapterFree(manifest, currentChapterNo);
    }

    /**
     * 当前书未解锁且未上架。
     */
    private boolean isBookUnlisted() {
        return !unlocked && !BookShelf.isListed(bookId);
    }

    @Override
    protected void onPause() {
        super.onPause();
        saveCurrentProgressNow();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (tvResumeHint != null) {
            tvResumeHint.removeCallbacks(showResumeHintTask);
            tvResumeHint.removeCallbacks(hideResumeHintTask);
        }
        if (tvChapterSwitchHint != null) {
            tvChapterSwitchHint.removeCallbacks(hideChapterHintTask);
        }
        if (recyclerViewContent != null) {
            recyclerViewContent.removeCallbacks(pinToBottomTask);
            recyclerViewContent.removeCallbacks(refreshPageBarTask);
            recyclerViewContent.removeCallbacks(pageJumpDoneTask);
        }
        if (overlayIntro != null) {
            overlayIntro.removeCallbacks(introDismissTask);
        }
        if (introProgressAnimator != null) {
            introProgressAnimator.cancel();
            introProgressAnimator = null;
        }
        pinToBottom = false;
        if (edgeSwipeDetector != null) {
            edgeSwipeDetector.release();
            edgeSwipeDetector = null;
        }
        if (noteDialog != null) {
            NoticeDialog.dismissLive();
            noteDialog = null;
        }
    }

    private void saveCurrentProgress() {
        persistCurrentProgress(false);
    }

    private void saveCurrentProgressNow() {
        persistCurrentProgress(true);
    }

    private void persistCurrentProgress(boolean immediate) {
        if (manifest == null || currentChapterNo <= 0 || recyclerViewContent == null) {
            return;
        }
        RecyclerView.LayoutManager layoutManager = recyclerViewContent.getLayoutManager();
        if (!(layoutManager instanceof LinearLayoutManager)) {
            return;
        }
        LinearLayoutManager linearLayoutManager = (LinearLayoutManager) layoutManager;
        int position = linearLayoutManager.findFirstVisibleItemPosition();
        if (position == RecyclerView.NO_POSITION) {
            return;
        }
        View anchorView = linearLayoutManager.findViewByPosition(position);
        int offset = anchorView == null ? 0 : anchorView.getTop() - recyclerViewContent.getPaddingTop();
        if (immediate) {
            ReadingProgressManager.saveNow(this, bookId, currentChapterNo, position, offset);
        } else {
            ReadingProgressManager.save(this, bookId, currentChapterNo, position, offset);
        }
    }

    private String readBookIdFromIntent() {
        Intent intent = getIntent();
        String bookId = intent == null ? null : intent.getStringExtra(EXTRA_BOOK_ID);
        if (bookId == null || bookId.isEmpty()) {
            bookId = DEFAULT_BOOK_ID;
        }
        return bookId;
    }

    private void initViews() {
        setupIntroOverlay();
        recyclerViewContent = findViewById(R.id.recyclerViewContent);
        tvChapterTitle = findViewById(R.id.tvChapterTitle);
        layoutMenu = findViewById(R.id.layoutMenu);
        tvResumeHint = findViewById(R.id.tvResumeHint);
        tvChapterSwitchHint = findViewById(R.id.tvChapterSwitchHint);

        etPageNo = findViewById(R.id.etPageNo);
        tvPageTotal = findViewById(R.id.tvPageTotal);
        btnPagePrev = findViewById(R.id.btnPagePrev);
        btnPageNext = findViewById(R.id.btnPageNext);
        btnPageFirst = findViewById(R.id.btnPageFirst);
        btnPageLast = findViewById(R.id.btnPageLast);
        btnOpenMaps = findViewById(R.id.btnOpenMaps);
        if (btnOpenMaps != null) {
            btnOpenMaps.setOnClickListener(v -> openMapsFromMenu());
        }

        recyclerViewContent.setLayoutManager(new LinearLayoutManager(this));
        applyReaderColumnInsets();
        recyclerViewContent.addOnItemTouchListener(new CenterTapDetector(recyclerViewContent, this::handleCenterTap));
        recyclerViewContent.addOnItemTouchListener(new EdgeOverscrollDetector(this, new EdgeOverscrollDetector.Callback() {
            @Override
            public void onOverscrollBottom() {
                goToAdjacentChapter(true);
            }

            @Override
            public void onOverscrollTop() {
                goToAdjacentChapter(false);
            }
        }));
        enableHideHintOnScroll();
        enableProgressAutoSave();
        enableVisibleNotesTracking();
        bindMenuButtons();
        bindPageBar();
        enablePageTracking();
    }

    private void setupDrawers() {
        drawerScrim = findViewById(R.id.drawerScrim);

        drawerCatalog = findViewById(R.id.includeDrawerCatalog);
        rvCatalog = drawerCatalog.findViewById(R.id.rvCatalog);
        tvCatalogTitle = drawerCatalog.findViewById(R.id.tvCatalogTitle);
        tvCatalogBookInfo = drawerCatalog.findViewById(R.id.tvCatalogBookInfo);
        btnDrawerHome = drawerCatalog.findViewById(R.id.btnDrawerHome);
        catalogAdapter = new CatalogAdapter(chapter -> {
            closeDrawer();
            openChapter(chapter.getNo());
        });
        rvCatalog.setLayoutManager(new LinearLayoutManager(this));
        rvCatalog.setAdapter(catalogAdapter);
        bindCatalogSearch();
        btnDrawerHome.setOnClickListener(v -> goHome());

        drawerNotes = findViewById(R.id.includeDrawerNotes);
        rvNotes = drawerNotes.findViewById(R.id.rvNotes);
        tvNotesEmpty = drawerNotes.findViewById(R.id.tvNotesEmpty);
        tvNotesTitle = drawerNotes.findViewById(R.id.tvNotesTitle);
        tvNotesHint = drawerNotes.findViewById(R.id.tvNotesHint);
        containerDrawerAtlas = drawerNotes.findViewById(R.id.containerDrawerAtlas);
        scrollDrawerAtlas = drawerNotes.findViewById(R.id.scrollDrawerAtlas);

        overlayMapFull = findViewById(R.id.overlayMapFull);
        ivMapFull = findViewById(R.id.ivMapFull);
        tvMapFullTitle = findViewById(R.id.tvMapFullTitle);
        tvMapFullCredit = findViewById(R.id.tvMapFullCredit);
        layoutMapFullEmpty = findViewById(R.id.layoutMapFullEmpty);
        tvMapFullEmptyTitle = findViewById(R.id.tvMapFullEmptyTitle);
        tvMapFullEmptyBody = findViewById(R.id.tvMapFullEmptyBody);
        if (ivMapFull != null) {
            applyMapMono(ivMapFull);
            ivMapFull.setOnClickListener(v -> hideFullMap());
            if (isDebuggableBuild()) {
                ivMapFull.setOnLongClickListener(this::logMapPointAt);
            }
        }
        // 调试：双击全屏地图标题切换黑白/彩色。
        if (isDebuggableBuild() && tvMapFullTitle != null) {
            tvMapFullTitle.setOnClickListener(new View.OnClickListener() {
                private long lastTapMs;
                @Override
                public void onClick(View v) {
                    long now = System.currentTimeMillis();
                    if (now - lastTapMs <= 400L) {
                        lastTapMs = 0L;
                        debugMapMono = !debugMapMono;
                        if (ivMapFull != null) {
                            if (debugMapMono) {
                                applyMapMono(ivMapFull);
                            } else {
                                ivMapFull.clearColorFilter();
                            }
                        }
                        toast("地图显示：" + (debugMapMono ? "黑白" : "彩色"));
                    } else {
                        lastTapMs = now;
                    }
                }
            });
        }
        View btnMapFullClose = findViewById(R.id.btnMapFullClose);
        if (btnMapFullClose != null) {
            btnMapFullClose.setOnClickListener(v -> hideFullMap());
        }

        MapCatalog.loadAsync(this, bookId, (regions, overview) -> {
            if (isFinishing() || isDestroyed()) {
                return;
            }
            bookRegions.clear();
            bookRegions.addAll(regions);
            bookOverview = overview;
            refreshMap();
        });

        layoutNotesLocked = drawerNotes.findViewById(R.id.layoutNotesLocked);
        tvNotesLockedTitle = drawerNotes.findViewById(R.id.tvNotesLockedTitle);
        tvNotesLockedBody = drawerNotes.findViewById(R.id.tvNotesLockedBody);
        btnNotesUnlock = drawerNotes.findViewById(R.id.btnNotesUnlock);
        btnNotesUnlock.setOnClickListener(v -> openPaymentPage());

        notesAdapter = new NotesAdapter(note -> {
            closeDrawer();
            if (rvNotes == null) {
                showNoteDialog(note);
                return;
            }
            // 等抽屉关闭动画结束后再弹出注释。
            rvNotes.postDelayed(() -> {
                if (!isFinishing() && !isDestroyed()) {
                    showNoteDialog(note);
                }
            }, DRAWER_ANIM_MS);
        });
        rvNotes.setLayoutManager(new LinearLayoutManager(this));
        rvNotes.setAdapter(notesAdapter);
        applyRightDrawerWidth();
        if (statusBarInset > 0) {
            applyDrawerBottomInset(statusBarInset);
        }

        rgTextSize = drawerNotes.findViewById(R.id.rgTextSize);
        rgTypeface = drawerNotes.findViewById(R.id.rgTypeface);
        rgTypefaceLatin = drawerNotes.findViewById(R.id.rgTypefaceLatin);
        tvTypefaceWarning = drawerNotes.findViewById(R.id.tvTypefaceWarning);
        bindFontSettings();

        drawerScrim.setOnClickListener(v -> {
            if (swipeHandledThisGesture) {
                swipeHandledThisGesture = false;
                return;
            }
            closeDrawer();
        });
        edgeSwipeDetector = new EdgeSwipeDetector(this, new EdgeSwipeDetector.Callback() {
            @Override
            public void onSwipeFromLeft() {
                swipeHandledThisGesture = true;
                openCatalogDrawer();
            }

            @Override
            public void onSwipeFromRight() {
                swipeHandledThisGesture = true;
                openNotesDrawer();
            }

            @Override
            public void onSwipeToClose() {
                swipeHandledThisGesture = true;
                closeDrawer();
            }
        });
        edgeSwipeDetector.setSwipeGuardView(scrollDrawerAtlas);
    }

    /**
     * 绑定目录抽屉的搜索框：输入后延迟过滤章节列表。
     */
    private void bindCatalogSearch() {
        etCatalogSearch = drawerCatalog.findViewById(R.id.etCatalogSearch);
        btnCatalogSearchClear = drawerCatalog.findViewById(R.id.btnCatalogSearchClear);
        tvCatalogSearchInfo = drawerCatalog.findViewById(R.id.tvCatalogSearchInfo);
        if (etCatalogSearch == null || catalogAdapter == null) {
            Log.w(TAG, "bindCatalogSearch skipped: etCatalogSearch=" + etCatalogSearch
                    + ", catalogAdapter=" + catalogAdapter);
            return;
        }
        etCatalogSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (btnCatalogSearchClear != null) {
                    btnCatalogSearchClear.setVisibility(s.length() == 0 ? View.GONE : View.VISIBLE);
                }
                etCatalogSearch.removeCallbacks(catalogFilterTask);
                etCatalogSearch.postDelayed(catalogFilterTask, CATALOG_FILTER_DEBOUNCE_MS);
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });
        etCatalogSearch.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE) {
                hideCatalogKeyboard();
                return true;
            }
            return false;
        });
        if (btnCatalogSearchClear != null) {
            btnCatalogSearchClear.setOnClickListener(v -> {
                etCatalogSearch.setText("");
                etCatalogSearch.requestFocus();
            });
        }
    }

    /**
     * 按搜索框内容过滤目录，并显示匹配数量。
     */
    private void applyCatalogFilter() {
        if (catalogAdapter == null || etCatalogSearch == null) {
            return;
        }
        String key = etCatalogSearch.getText().toString();
        int matched = catalogAdapter.applyFilter(key);
        if (tvCatalogSearchInfo != null) {
            String trimmed = key.trim();
            if (trimmed.isEmpty()) {
                tvCatalogSearchInfo.setVisibility(View.INVISIBLE);
            } else {
                tvCatalogSearchInfo.setVisibility(View.VISIBLE);
                tvCatalogSearchInfo.setText(matched > 0
                        ? getString(R.string.reader_catalog_search_count, matched)
                        : getString(R.string.reader_catalog_search_empty, trimmed));
            }
            int firstMatch = catalogAdapter.firstVisibleIndex();
            if (firstMatch >= 0) { // 滚到第一个匹配项。
                rvCatalog.scrollToPosition(firstMatch);
            }
        }
    }

    /**
     * 清空搜索框并恢复完整目录。
     */
    private void resetCatalogSearch() {
        if (etCatalogSearch == null) {
            return;
        }
        etCatalogSearch.removeCallbacks(catalogFilterTask);
        if (etCatalogSearch.getText().length() > 0) {
            etCatalogSearch.setText("");
        }
        if (btnCatalogSearchClear != null) {
            btnCatalogSearchClear.setVisibility(View.GONE);
        }
        if (tvCatalogSearchInfo != null) {
            tvCatalogSearchInfo.setVisibility(View.INVISIBLE);
        }
        if (catalogAdapter != null) {
            catalogAdapter.resetFilter();
        }
        hideCatalogKeyboard();
    }

    /**
     * 搜索框有内容或目录处于过滤状态。
     */
    private boolean isCatalogSearchActive() {
        if (etCatalogSearch != null && etCatalogSearch.getText().length() > 0) {
            return true;
        }
        return catalogAdapter != null && catalogAdapter.isFiltered();
    }

    private void hideCatalogKeyboard() {
        if (etCatalogSearch == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(etCatalogSearch.getWindowToken(), 0);
        }
        etCatalogSearch.clearFocus();
    }

    /**
     * 右侧抽屉宽度取屏宽的 {@link #RIGHT_DRAWER_WIDTH_RATIO}，不超过最大宽度。
     */
    private void applyRightDrawerWidth() {
        if (drawerNotes == null) {
            return;
        }
        int screenWidth = getResources().getDisplayMetrics().widthPixels;
        int maxWidth = getResources().getDimensionPixelSize(R.dimen.reader_drawer_max_width);
        int width = Math.min(Math.round(screenWidth * RIGHT_DRAWER_WIDTH_RATIO), maxWidth);
        ViewGroup.LayoutParams params = drawerNotes.getLayoutParams();
        params.width = width;
        params.height = ViewGroup.LayoutParams.MATCH_PARENT;
        if (params instanceof FrameLayout.LayoutParams) {
            ((FrameLayout.LayoutParams) params).gravity = Gravity.END;
        }
        drawerNotes.setLayoutParams(params);
    }

    /**
     * 平板：菜单与标题限制为正文列宽并居中，正文列由 recycler 左右 padding 控制。
     */
    private void applyReaderColumnInsets() {
        if (!getResources().getBoolean(R.bool.tablet_layout)) {
            return;
        }
        int columnWidth = getResources().getDimensionPixelSize(R.dimen.reader_content_width);
        limitWidthToColumn(layoutMenu, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, columnWidth);
        limitWidthToColumn(tvChapterTitle, Gravity.TOP | Gravity.CENTER_HORIZONTAL, columnWidth);
        recyclerViewContent.addOnLayoutChangeListener((view, left, top, right, bottom,
                                                       oldLeft, oldTop, oldRight, oldBottom) -> {
            int width = right - left;
            int inset = Math.max(0, (width - columnWidth) / 2);
            if (inset == readerColumnInset) {
                return;
            }
            readerColumnInset = inset;
            view.setPadding(inset, view.getPaddingTop(), inset, view.getPaddingBottom());
        });
    }

    private void limitWidthToColumn(View view, int gravity, int columnWidth) {
        if (view == null) {
            return;
        }
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (!(params instanceof FrameLayout.LayoutParams)) {
            return;
        }
        FrameLayout.LayoutParams frameParams = (FrameLayout.LayoutParams) params;
        frameParams.width = columnWidth;
        frameParams.gravity = gravity;
        view.setLayoutParams(frameParams);
    }

    private void applyDrawerBottomInset(int bottomInset) {
        if (drawerCatalog != null) {
            drawerCatalog.setPadding(0, 0, 0, bottomInset);
        }
        if (drawerNotes != null) {
            drawerNotes.setPadding(0, 0, 0, bottomInset);
        }
    }

    private void openCatalogDrawer() {
        if (openDrawer == 1) {
            return;
        }
        if (openDrawer == 2) {
            hideDrawer(drawerNotes, false);
        }
        setOpenDrawer(1);

        if (manifest != null) {
            String bookLine = readingStyle.formatBookInfo(manifest.getTitle(), manifest.getCount());
            tvCatalogBookInfo.setText(bookLine == null
                    ? getString(R.string.reader_drawer_book_info,
                    manifest.getTitle(),
                    manifest.getCount())
                    : bookLine);
            catalogAdapter.submit(manifest.getChapters());
            catalogAdapter.setCurrentChapter(currentChapterNo);
            int currentIndex = catalogAdapter.indexOf(currentChapterNo);
            if (currentIndex >= 0) {
                rvCatalog.scrollToPosition(currentIndex);
            }
        }

        applyDrawerTextAppearance();
        resetCatalogSearch();
        showDrawer(drawerCatalog, true);
    }

    private void openNotesDrawer() {
        if (openDrawer == 2) {
            return;
        }
        if (openDrawer == 1) {
            hideDrawer(drawerCatalog, true);
        }
        setOpenDrawer(2);

        refreshNotes();
        syncSettingsToUi();
        showDrawer(drawerNotes, false);
    }

    /**
     * 保存进度并回到首页。
     */
    private void goHome() {
        saveCurrentProgressNow();
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        finish();
    }

    private void closeDrawer() {
        if (openDrawer == 1) {
            hideDrawer(drawerCatalog, true);
        } else if (openDrawer == 2) {
            hideDrawer(drawerNotes, false);
        }
        setOpenDrawer(0);
        if (notesAdapter != null) {
            notesAdapter.setHighlightedNoteId(null);
        }
    }

    private void setOpenDrawer(int which) {
        openDrawer = which;
        if (edgeSwipeDetector != null) {
            edgeSwipeDetector.setOpenSide(which);
        }
    }

    private void showDrawer(View panel, boolean fromLeft) {
        if (panel == null) {
            return;
        }
        setMenuVisible(false);
        dismissResumeHint();
        boolean isNotesDrawer = panel == drawerNotes;
        drawerScrim.setBackgroundColor(isNotesDrawer ? SCRIM_LIGHT : SCRIM_DARK);
        drawerScrim.setVisibility(View.VISIBLE);
        drawerScrim.setAlpha(0f);
        drawerScrim.animate().alpha(1f).setDuration(DRAWER_ANIM_MS).start();

        panel.setVisibility(View.VISIBLE);
        panel.animate().cancel();
        int offset = drawerOffset(panel);
        panel.setTranslationX(fromLeft ? -offset : offset);
        panel.setAlpha(0.35f);
        panel.setPivotX(fromLeft ? offset : 0f);
        panel.setPivotY(panel.getHeight() / 2f);
        panel.setScaleX(0.94f);
        panel.animate()
                .translationX(0f)
                .alpha(1f)
                .scaleX(1f)
                .setDuration(DRAWER_ANIM_MS)
                .setInterpolator(new DecelerateInterpolator(1.6f))
                .start();
    }

    /** 抽屉滑入滑出的距离：抽屉宽度，未布局时取屏宽。 */
    private int drawerOffset(View panel) {
        int width = panel.getWidth();
        if (width > 0) {
            return width;
        }
        return getResources().getDisplayMetrics().widthPixels;
    }

    private void closeDrawerImmediately() {
        drawerScrim.animate().cancel();
        drawerScrim.setVisibility(View.GONE);
        drawerScrim.setAlpha(1f);
        View[] panels = {drawerCatalog, drawerNotes};
        for (View panel : panels) {
            if (panel != null) {
                panel.animate().cancel();
                panel.setVisibility(View.GONE);
                panel.setAlpha(1f);
                panel.setScaleX(1f);
                panel.setTranslationX(0f);
            }
        }
        setOpenDrawer(0);
        if (notesAdapter != null) {
            notesAdapter.setHighlightedNoteId(null);
        }
    }

    private void hideDrawer(View panel, boolean toLeft) {
        if (panel == null) {
            return;
        }
        drawerScrim.animate()
                .alpha(0f)
                .setDuration(DRAWER_ANIM_MS)
                .withEndAction(() -> {
                    if (openDrawer == 0) {
                        drawerScrim.setVisibility(View.GONE);
                    }
                })
                .start();

        int offset = drawerOffset(panel);
        panel.animate().cancel();
        panel.animate()
                .translationX(toLeft ? -offset : offset)
                .alpha(0.35f)
                .scaleX(0.94f)
                .setDuration(DRAWER_ANIM_MS)
                .setInterpolator(new AccelerateInterpolator())
                .withEndAction(() -> {
                    panel.setVisibility(View.GONE);
                    panel.setAlpha(1f);
                    panel.setScaleX(1f);
                })
                .start();
    }

    private void refreshNotes() {
        currentNotes.clear();
        currentNotes.addAll(NoteParser.loadFromAssets(this, bookId, currentChapterNo));
        if (adapter != null) {
            adapter.submitNotes(currentNotes);
        }
        updateVisibleNotes();
        applyNotesLockState();
        refreshMap();
    }

    /**
     * 正文是否已滚到章末（距底部不超过可视高度的 1/20）。
     */
    private boolean isAtChapterEnd() {
        if (adapter == null || recyclerViewContent == null || adapter.getItemCount() <= 0) {
            return false;
        }
        if (recyclerViewContent.hasPendingAdapterUpdates()) {
            return false;
        }
        int range = recyclerViewContent.computeVerticalScrollRange();
        int extent = recyclerViewContent.computeVerticalScrollExtent();
        if (range <= 0 || extent <= 0) {
            return false;
        }
        int offset = recyclerViewContent.computeVerticalScrollOffset();
        return offset + extent >= range - extent / 20;
    }

    /**
     * 重算当前章的地图：抽屉图册、正文地名标记与菜单入口。
     */
    private void refreshMap() {
        if (containerDrawerAtlas == null) {
            return;
        }

        boolean contentUnlocked = isContentUnlocked();

        currentRegions.clear();
        if (contentUnlocked) {
            currentRegions.addAll(MapCatalog.findRegionsForChapter(
                    bookRegions, currentChapterNo, MAX_ATLAS_CARDS));
        }

        drawerMaps.clear();
        drawerMaps.addAll(currentRegions);
        if (bookOverview != null) {
            drawerMaps.add(bookOverview);
        }

        if (recyclerViewContent != null) {
            recyclerViewContent.post(this::applyDrawerMapsDeferred);
        } else {
            applyDrawerMapsDeferred();
        }

        if (adapter != null) {
            adapter.submitPlacedMaps(new ArrayList<>(currentRegions), new ArrayList<>(bookRegions));
        }
        applyMapEntryVisibility();

        // 正在显示的地图已不属于当前章时关闭全屏地图。
        if (shownArtwork != null && !containsIdentical(shownArtwork)) {
            hideFullMap();
        }
    }

    /**
     * 本书有地图时才显示菜单中的地图入口。
     */
    private void applyMapEntryVisibility() {
        if (btnOpenMaps == null) {
            return;
        }
        boolean hasMaps = bookOverview != null || !bookRegions.isEmpty();
        btnOpenMaps.setVisibility(hasMaps ? View.VISIBLE : View.GONE);
    }

    /** 从菜单打开地图选择。 */
    private void openMapsFromMenu() {
        if (isMapFullVisible()) {
            return;
        }
        boolean contentUnlocked = isContentUnlocked();
        List<MapArtwork> allMaps = new ArrayList<>();
        if (contentUnlocked) {
            allMaps.addAll(currentRegions);
        }
        if (bookOverview != null) {
            allMaps.add(bookOverview);
        }
        if (allMaps.isEmpty()) {
            toast(getString(R.string.reader_map_entry_none));
            return;
        }
        MapPickerDialog.show(this, allMaps, bookId, contentUnlocked, artwork -> {
            if (isFinishing() || isDestroyed()) {
                return;
            }
            // 未解锁时只允许查看全书总图。
            if (!contentUnlocked && !(artwork instanceof MapOverview)) {
                toast(getString(isBookUnlisted()
                        ? R.string.reader_place_unlisted : R.string.reader_place_locked));
                return;
            }
            showFullMap(artwork,
                    artwork.getLegend().isEmpty() ? artwork.getTitle()
                            : artwork.getTitle() + "\n" + artwork.getLegend(),
                    ATLAS_MAP_MAX_SCALE);
        });
    }

    /**
     * 布局完成后再判断是否在章末显示抽屉图册。
     */
    private void applyDrawerMapsDeferred() {
        if (isFinishing() || isDestroyed() || containerDrawerAtlas == null) {
            return;
        }
        boolean canShow = isContentUnlocked() && isAtChapterEnd() && !drawerMaps.isEmpty();
        applyDrawerMaps(canShow);
    }

    private boolean containsIdentical(MapArtwork target) {
        for (MapArtwork art : drawerMaps) {
            if (art == target) {
                return true;
            }
        }
        return false;
    }

    /** 点中地名标记：打开对应地图并定位到该地名。 */
    private void openPlaceMap(NoteMarkSpan.PlaceHit hit) {
        if (hit == null) {
            return;
        }
        Log.d(TAG, "点中地名标记：" + hit.keyword + " → " + hit.map.getFile());
        if (!isContentUnlocked()) {
            toast(getString(isBookUnlisted()
                    ? R.string.reader_place_unlisted : R.string.reader_place_locked));
            return;
        }
        MapArtwork artwork = hit.map;
        showFullMap(artwork,
                artwork.getLegend().isEmpty() ? artwork.getTitle()
                        : artwork.getTitle() + "\n" + artwork.getLegend(),
                ATLAS_MAP_MAX_SCALE, hit.keyword == null
                ? null : artwork.getPoint(hit.keyword));
    }

    private boolean isDebuggableBuild() {
        return (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /**
     * 调试：长按地图输出按下位置的归一化坐标。
     */
    private boolean logMapPointAt(View view) {
        if (!(view instanceof ZoomableImageView) || shownArtwork == null) {
            return false;
        }
        ZoomableImageView v = (ZoomableImageView) view;
        float[] normalized = v.getNormalizedPointAt(v.getLastTouchX(), v.getLastTouchY());
        if (normalized == null) {
            return false;
        }
        Log.i(TAG, "MAPPOINT file=" + shownArtwork.getFile()
                + " x=" + String.format(Locale.US, "%.4f", normalized[0])
                + " y=" + String.format(Locale.US, "%.4f", normalized[1]));
        toast(String.format(Locale.US, "%.4f, %.4f", normalized[0], normalized[1]));
        return true;
    }

    private void applyDrawerMaps(boolean canShow) {
        if (containerDrawerAtlas == null) {
            return;
        }
        if (!canShow || drawerMaps.isEmpty()) {
            containerDrawerAtlas.removeAllViews();
            if (scrollDrawerAtlas != null) {
                scrollDrawerAtlas.setVisibility(View.GONE);
            }
            containerDrawerAtlas.setVisibility(View.GONE);
            return;
        }
        containerDrawerAtlas.removeAllViews();
        containerDrawerAtlas.setVisibility(View.VISIBLE);
        if (scrollDrawerAtlas != null) {
            scrollDrawerAtlas.setVisibility(View.VISIBLE);
            scrollDrawerAtlas.scrollTo(0, 0);
        }

        int thumbPx = Math.round(CARD_WIDTH_DP * getResources().getDisplayMetrics().density);
        for (MapArtwork artwork : drawerMaps) {
            View item = LayoutInflater.from(this).inflate(R.layout.item_drawer_atlas, containerDrawerAtlas, false);

            TextView title = item.findViewById(R.id.tvAtlasItemTitle);
            TextView legend = item.findViewById(R.id.tvAtlasItemLegend);
            ImageView ivMap = item.findViewById(R.id.ivAtlasThumb);

            if (title != null) {
                title.setText(artwork.getTitle());
            }
            if (legend != null) {
                legend.setText(artwork instanceof MapOverview
                        ? ((MapOverview) artwork).getCreditShort()
                        : artwork.getLegend());
            }
            if (ivMap != null) {
                applyMapMono(ivMap);
                IllustrationLoader.loadVariant(ivMap, bookId, artwork.getFile(), thumbPx, "t");
            }
            item.setOnClickListener(v -> showFullMap(artwork,
                    artwork.getLegend().isEmpty() ? artwork.getTitle()
                            : artwork.getTitle() + "\n" + artwork.getLegend(),
                    ATLAS_MAP_MAX_SCALE));
            containerDrawerAtlas.addView(item);
        }
    }

    private void showFullMap(MapArtwork artwork, String title, float maxScale) {
        showFullMap(artwork, title, maxScale, null);
    }

    /** focusPoint 可空：非 null 时打开后放大到该点。 */
    private void showFullMap(MapArtwork artwork, String title, float maxScale, float[] focusPoint) {
        if (overlayMapFull == null || artwork == null || !isContentUnlocked()) {
            return;
        }
        // 打开地图前立即关闭抽屉，关闭地图后再恢复。
        if (openDrawer != 0 || drawerScrim.getVisibility() == View.VISIBLE) {
            restoreNotesDrawerAfterMap = openDrawer != 0;
            closeDrawerImmediately();
        } else {
            restoreNotesDrawerAfterMap = false;
        }
        fullMapClosing = false;
        hideResumeHintNow();
        shownArtwork = artwork;
        if (layoutMapFullEmpty != null) {
            layoutMapFullEmpty.setVisibility(View.GONE);
        }
        if (tvMapFullTitle != null) {
            tvMapFullTitle.setText(title == null ? "" : title);
        }
        if (tvMapFullCredit != null) {
            String credit = artwork.getCredit();
            tvMapFullCredit.setText(credit);
            tvMapFullCredit.setVisibility(credit.isEmpty() ? View.GONE : View.VISIBLE);
        }
        if (ivMapFull != null) {
            ivMapFull.setFitWidth(artwork.isWideLayout());
            ivMapFull.setInitialFillScreen(artwork.shouldFillScreen());
            ivMapFull.setMaxScale(maxScale);
            ivMapFull.setMaxScaleBySource(MAP_FULL_MAX_EFFECTIVE_SCALE);
            ivMapFull.resetZoom();
            if (focusPoint != null) {
                ivMapFull.focusOn(focusPoint[0], focusPoint[1], PLACE_FOCUS_EFFECTIVE_SCALE);
            }
            final boolean locked = !isContentUnlocked();
            IllustrationLoader.loadVariant(ivMapFull, bookId, artwork.getFile(),
                    getResources().getDisplayMetrics().widthPixels * MAP_FULL_DECODE_OVERSAMPLE, "f",
                    () -> showMapEmptyHint(ivMapFull, locked));
        }
        overlayMapFull.setAlpha(0f);
        overlayMapFull.setVisibility(View.VISIBLE);
        overlayMapFull.animate().alpha(1f).setDuration(MAP_FADE_MS).start();
    }

    private void showMapEmptyHint(ImageView mapView, boolean locked) {
        if (mapView == null || layoutMapFullEmpty == null) {
            return;
        }
        if (mapView.getDrawable() != null) {
            layoutMapFullEmpty.setVisibility(View.GONE);
            return;
        }
        if (tvMapFullEmptyTitle != null) {
            tvMapFullEmptyTitle.setText(locked
                    ? R.string.reader_map_full_empty_locked_title
                    : R.string.reader_map_full_empty_failed_title);
        }
        if (tvMapFullEmptyBody != null) {
            tvMapFullEmptyBody.setText(locked
                    ? R.string.reader_map_full_empty_locked_body
                    : R.string.reader_map_full_empty_failed_body);
        }
        layoutMapFullEmpty.setVisibility(View.VISIBLE);
    }

    private void hideFullMap() {
        if (overlayMapFull == null || overlayMapFull.getVisibility() != View.VISIBLE || fullMapClosing) {
            return;
        }
        fullMapClosing = true;
        shownArtwork = null;
        overlayMapFull.animate().alpha(0f).setDuration(MAP_FADE_MS).withEndAction(() -> {
            overlayMapFull.setVisibility(View.GONE);
            overlayMapFull.setAlpha(1f);
            if (ivMapFull != null) {
                ivMapFull.resetZoom();
                ivMapFull.setImageDrawable(null);
            }
            fullMapClosing = false;
            if (restoreNotesDrawerAfterMap) {
                restoreNotesDrawerAfterMap = false;
                openNotesDrawer();
            }
        }).start();
    }

    private boolean isMapFullVisible() {
        return overlayMapFull != null && overlayMapFull.getVisibility() == View.VISIBLE;
    }

    private static void applyMapMono(ImageView view) {
        if (view != null) {
            view.setColorFilter(MAP_MONO_FILTER);
        }
    }

    /**
     * 按解锁状态刷新笔记抽屉：未解锁时显示锁定说明。
     */
    private void applyNotesLockState() {
        if (layoutNotesLocked == null || rvNotes == null) {
            return;
        }
        if (!isContentUnlocked()) {
            layoutNotesLocked.setVisibility(View.VISIBLE);
            rvNotes.setVisibility(View.GONE);
            tvNotesEmpty.setVisibility(View.GONE);
            if (isBookUnlisted()) {
                tvNotesHint.setText(R.string.reader_drawer_notes_unlisted_hint);
                if (tvNotesLockedTitle != null) {
                    tvNotesLockedTitle.setText(R.string.reader_notes_locked_title_unlisted);
                }
                if (tvNotesLockedBody != null) {
                    tvNotesLockedBody.setText(R.string.reader_notes_locked_body_unlisted);
                }
                if (btnNotesUnlock != null) {
                    btnNotesUnlock.setText(R.string.reader_notes_unlisted_action);
                }
            } else {
                tvNotesHint.setText(R.string.reader_drawer_notes_locked_hint);
                if (tvNotesLockedTitle != null) {
                    tvNotesLockedTitle.setText(R.string.reader_notes_locked_title);
                }
                if (btnNotesUnlock != null) {
                    btnNotesUnlock.setText(R.string.reader_notes_unlock);
                }
                if (tvNotesLockedBody != null) {
                    String lockedBody = readingStyle.formatNotesLockedBody(BookSku.formatUnitPrice(manifest));
                    tvNotesLockedBody.setText(lockedBody == null
                            ? getString(R.string.reader_notes_locked_body, BookSku.formatUnitPrice(manifest))
                            : lockedBody);
                }
            }
        } else {
            layoutNotesLocked.setVisibility(View.GONE);
            tvNotesHint.setText(R.string.reader_drawer_notes_hint);
            applyNotesEmptyState();
        }
    }

    /**
     * 区分本章无笔记与当前页无笔记两种空状态。
     */
    private void applyNotesEmptyState() {
        if (rvNotes == null || tvNotesEmpty == null) {
            return;
        }
        if (currentNotes.isEmpty()) {
            tvNotesEmpty.setText(R.string.reader_drawer_notes_empty);
            tvNotesEmpty.setVisibility(View.VISIBLE);
            rvNotes.setVisibility(View.GONE);
            return;
        }
        if (visibleNotes.isEmpty()) {
            tvNotesEmpty.setText(R.string.reader_drawer_notes_none_on_page);
            tvNotesEmpty.setVisibility(View.VISIBLE);
            rvNotes.setVisibility(View.GONE);
            return;
        }
        tvNotesEmpty.setVisibility(View.GONE);
        rvNotes.setVisibility(View.VISIBLE);
    }

    private void updateVisibleNotes() {
        if (adapter == null || recyclerViewContent == null) {
            return;
        }
        if (!isContentUnlocked()) {
            if (!visibleNotes.isEmpty()) {
                visibleNotes.clear();
                notesAdapter.submit(visibleNotes);
            }
            applyNotesLockState();
            return;
        }
        RecyclerView.LayoutManager layoutManager = recyclerViewContent.getLayoutManager();
        if (!(layoutManager instanceof LinearLayoutManager)) {
            return;
        }
        LinearLayoutManager linearLayoutManager = (LinearLayoutManager) layoutManager;
        int firstVisible = linearLayoutManager.findFirstVisibleItemPosition();
        int lastVisible = linearLayoutManager.findLastVisibleItemPosition();
        if (firstVisible == RecyclerView.NO_POSITION || lastVisible == RecyclerView.NO_POSITION
                || lastVisible < firstVisible) {
            return;
        }

        List<Note> updated = adapter.getNotesInRange(firstVisible, lastVisible);
        if (sameNotes(updated, visibleNotes)) {
            applyNotesLockState();
            return;
        }
        visibleNotes.clear();
        visibleNotes.addAll(updated);
        notesAdapter.submit(visibleNotes);
        applyNotesEmptyState();
        rvNotes.scrollToPosition(0);
    }

    private void enableVisibleNotesTracking() {
        recyclerViewContent.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                if (dy == 0 && dx == 0) {
                    return;
                }
                recyclerViewContent.removeCallbacks(updateVisibleNotesTask);
                recyclerViewContent.postDelayed(updateVisibleNotesTask, VISIBLE_NOTES_DEBOUNCE_MS);
            }
        });
    }

    private static boolean sameNotes(List<Note> a, List<Note> b) {
        if (a.size() != b.size()) {
            return false;
        }
        for (int i = 0; i < a.size(); i++) {
            if (!a.get(i).getId().equals(b.get(i).getId())) {
                return false;
            }
        }
        return true;
    }

    // ==================== 阅读设置（字号 / 字体） ====================

    private void bindFontSettings() {
        rgTextSize.setOnCheckedChangeListener((group, id) -> onFontSettingChanged());
        rgTypeface.setOnCheckedChangeListener((group, id) -> onFontSettingChanged());
        if (rgTypefaceLatin != null) {
            rgTypefaceLatin.setOnCheckedChangeListener((group, id) -> onFontSettingChanged());
        }
    }

    /**
     * 英文书显示西文字体选项，其余显示中文字体选项。
     */
    private void applyTypefaceGroupVisibility() {
        if (rgTypeface == null || rgTypefaceLatin == null) {
            return;
        }
        boolean english = "en".equalsIgnoreCase(readingStyle.lang);
        rgTypeface.setVisibility(english ? View.GONE : View.VISIBLE);
        rgTypefaceLatin.setVisibility(english ? View.VISIBLE : View.GONE);
    }

    private void onFontSettingChanged() {
        if (syncingSettings) {
            return;
        }
        updateFontPreview();
        saveSettingsFromUi();
        applyFontSettings();
    }

    /** 把已保存的设置同步到单选按钮，同步期间不触发保存。 */
    private void syncSettingsToUi() {
        if (rgTextSize == null || rgTypeface == null) {
            return;
        }
        syncingSettings = true;
        try {
            switch (ReaderSettingsManager.getTextSize(this)) {
                case SMALL:
                    rgTextSize.check(R.id.rbSizeSmall);
                    break;
                case LARGE:
                    rgTextSize.check(R.id.rbSizeLarge);
                    break;
                case XLARGE:
                    rgTextSize.check(R.id.rbSizeXLarge);
                    break;
                case MEDIUM:
                default:
                    rgTextSize.check(R.id.rbSizeMedium);
                    break;
            }
            switch (ReaderSettingsManager.getTypeface(this)) {
                case XINGKAI:
                    rgTypeface.check(R.id.rbXingkai);
                    break;
                case LISHU:
                    rgTypeface.check(R.id.rbLishu);
                    break;
                case SONGTI:
                    rgTypeface.check(R.id.rbSongti);
                    break;
                case KAITI:
                default:
                    rgTypeface.check(R.id.rbKaiti);
                    break;
            }
            if (rgTypefaceLatin != null) {
                ReaderSettingsManager.LatinTypeface latin = ReaderSettingsManager.getLatinTypeface(this);
                switch (latin) {
                    case SANS:
                        rgTypefaceLatin.check(R.id.rbSans);
                        break;
                    case SERIF:
                    default:
                        rgTypefaceLatin.check(R.id.rbSerif);
                        break;
                }
            }
        } finally {
            syncingSettings = false;
        }
        applyTypefaceGroupVisibility();
        updateFontPreview();
        applyDrawerTextAppearance();
    }

    private void saveSettingsFromUi() {
        int sizeId = rgTextSize.getCheckedRadioButtonId();
        ReaderSettingsManager.TextSizeLevel sizeLevel =
                sizeId == R.id.rbSizeSmall ? ReaderSettingsManager.TextSizeLevel.SMALL
                        : sizeId == R.id.rbSizeLarge ? ReaderSettingsManager.TextSizeLevel.LARGE
                        : sizeId == R.id.rbSizeXLarge ? ReaderSettingsManager.TextSizeLevel.XLARGE
                        : ReaderSettingsManager.TextSizeLevel.MEDIUM;
        ReaderSettingsManager.setTextSize(this, sizeLevel);

        int typeId = rgTypeface.getCheckedRadioButtonId();
        ReaderSettingsManager.ReaderTypeface face =
                typeId == R.id.rbXingkai ? ReaderSettingsManager.ReaderTypeface.XINGKAI
                        : typeId == R.id.rbLishu ? ReaderSettingsManager.ReaderTypeface.LISHU
                        : typeId == R.id.rbSongti ? ReaderSettingsManager.ReaderTypeface.SONGTI
                        : ReaderSettingsManager.ReaderTypeface.KAITI;
        ReaderSettingsManager.setTypeface(this, face);

        if (rgTypefaceLatin != null) {
            int latinId = rgTypefaceLatin.getCheckedRadioButtonId();
            ReaderSettingsManager.setLatinTypeface(this,
                    latinId == R.id.rbSans ? ReaderSettingsManager.LatinTypeface.SANS
                            : ReaderSettingsManager.LatinTypeface.SERIF);
        }
    }

    /** 所选中文字体缺少字体文件时显示提示；英文书不显示。 */
    private void updateFontPreview() {
        if ("en".equalsIgnoreCase(readingStyle.lang)) {
            tvTypefaceWarning.setVisibility(View.GONE);
            return;
        }
        int typeId = rgTypeface.getCheckedRadioButtonId();
        ReaderSettingsManager.ReaderTypeface face =
                typeId == R.id.rbXingkai ? ReaderSettingsManager.ReaderTypeface.XINGKAI
                        : typeId == R.id.rbLishu ? ReaderSettingsManager.ReaderTypeface.LISHU
                        : typeId == R.id.rbSongti ? ReaderSettingsManager.ReaderTypeface.SONGTI
                        : ReaderSettingsManager.ReaderTypeface.KAITI;
        boolean fontExists = ReaderSettingsManager.hasFontFile(this, face);
        tvTypefaceWarning.setVisibility(fontExists ? View.GONE : View.VISIBLE);
    }

    private void applyFontSettings() {
        if (adapter != null) {
            adapter.applyTextAppearance(
                    ReaderSettingsManager.getTextSize(this).getSp(),
                    ReaderSettingsManager.resolveTypeface(this, readingStyle.lang));
        }
        applyDrawerTextAppearance();
    }

    /** 抽屉文字按正文字号比例缩放，并使用正文字体。 */
    private void applyDrawerTextAppearance() {
        if (drawerNotes == null) {
            return;
        }
        float bodySp = ReaderSettingsManager.getTextSize(this).getSp();
        Typeface typeface = ReaderSettingsManager.resolveTypeface(this, readingStyle.lang);

        setDrawerTextSize(tvNotesTitle, bodySp * DRAWER_RATIO_TITLE);
        setDrawerTextSize(tvNotesHint, bodySp * DRAWER_RATIO_HINT);
        setDrawerTextSize(tvNotesEmpty, bodySp * DRAWER_RATIO_EMPTY);
        setDrawerTextSize(tvNotesLockedTitle, bodySp * DRAWER_RATIO_TITLE);
        setDrawerTextSize(tvNotesLockedBody, bodySp * DRAWER_RATIO_EMPTY);

        setDrawerTextSize(tvCatalogTitle, bodySp * DRAWER_RATIO_CATALOG_TITLE);
        setDrawerTextSize(tvCatalogBookInfo, bodySp * DRAWER_RATIO_BOOK_INFO);

        if (tvCatalogTitle != null) {
            tvCatalogTitle.setTypeface(typeface, Typeface.BOLD);
        }
        if (tvCatalogBookInfo != null) {
            tvCatalogBookInfo.setTypeface(typeface);
        }
        if (catalogAdapter != null) {
            catalogAdapter.applyTextAppearance(bodySp, typeface);
        }

        if (tvNotesTitle != null) {
            tvNotesTitle.setTypeface(typeface, Typeface.BOLD);
        }
        if (tvNotesHint != null) {
            tvNotesHint.setTypeface(typeface);
        }
        if (tvNotesEmpty != null) {
            tvNotesEmpty.setTypeface(typeface);
        }
        if (tvNotesLockedTitle != null) {
            tvNotesLockedTitle.setTypeface(typeface, Typeface.BOLD);
        }
        if (tvNotesLockedBody != null) {
            tvNotesLockedBody.setTypeface(typeface);
        }
        if (notesAdapter != null) {
            notesAdapter.applyTextAppearance(bodySp, typeface);
        }
    }

    private static void setDrawerTextSize(TextView view, float sizeSp) {
        if (view == null) {
            return;
        }
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
    }

    private void bindMenuButtons() {
        Button btnCatalog = findViewById(R.id.btnCatalog);
        Button btnPrevChapter = findViewById(R.id.btnPrevChapter);
        Button btnNextChapter = findViewById(R.id.btnNextChapter);
        Button btnBack = findViewById(R.id.btnBack);
        Button btnExit = findViewById(R.id.btnExit);
        Button btnNotes = findViewById(R.id.btnNotes);

        btnCatalog.setOnClickListener(v -> {
            setMenuVisible(false);
            openCatalogDrawer();
        });

        btnPrevChapter.setOnClickListener(v -> {
            setMenuVisible(false);
            int prev = manifest == null ? -1 : manifest.getPrevChapterNo(currentChapterNo);
            if (prev < 0) {
                toast(getString(R.string.reader_toast_first_chapter));
                return;
            }
            openChapter(prev);
        });

        btnNextChapter.setOnClickListener(v -> {
            setMenuVisible(false);
            int nextChapterNo = manifest == null ? -1 : manifest.getNextChapterNo(currentChapterNo);
            if (nextChapterNo < 0) {
                toast(getString(R.string.reader_toast_last_chapter));
                return;
            }
            openChapter(nextChapterNo);
        });

        btnBack.setOnClickListener(v -> finish());
        btnExit.setOnClickListener(v -> {
            saveCurrentProgressNow();
            finishAffinity();
            System.exit(0);
        });

        btnNotes.setVisibility(getResources().getBoolean(R.bool.show_reader_notes_entry)
                ? View.VISIBLE : View.GONE);
        btnNotes.setOnClickListener(v -> {
            setMenuVisible(false);
            openNotesDrawer();
        });
    }

    private void initReader() {
        String json = AssetReader.readText(this, "data/" + bookId + "/manifest.json");
        manifest = ManifestParser.parse(json, bookId);
        if (manifest == null) {
            toast(getString(R.string.reader_toast_no_data, bookId));
            finish();
            return;
        }
        readingStyle = ReadingStyle.forManifest(manifest);

        String legacyImgsJson = AssetReader.readFirstExisting(
                this,
                "data/" + bookId + "/imgs.json",
                "data/" + bookId + "/images.json",
                "data/" + bookId + "/illustrations.json");
        allIllustrations.clear();
        allIllustrations.addAll(IllustrationParser.parse(legacyImgsJson));

        unlocked = PurchaseManager.isUnlocked(this, manifest);

        Intent intent = getIntent();
        boolean hasChapterOverride = intent != null && intent.hasExtra(EXTRA_CHAPTER_NO);
        int chapterNo = 1;
        int position = 0;
        int offset = 0;
        boolean restoredProgress = false;
        if (hasChapterOverride) {
            chapterNo = intent.getIntExtra(EXTRA_CHAPTER_NO, 1);
        } else if (!progressRestored) {
            ReadingProgressManager.Progress progress = ReadingProgressManager.load(this, bookId);
            if (progress != null) {
                chapterNo = progress.chapterNo;
                position = progress.position;
                offset = progress.offset;
                restoredProgress = true;
            }
        }
        progressRestored = true;

        if (introPending && !hasChapterOverride) {
            introResumed = restoredProgress;
            showIntro(chapterNo);
        } else {
            introPending = false;
        }

        openChapter(chapterNo, position, offset);
        if (restoredProgress) {
            if (introVisible) {
                pendingResumeHint = true;
            } else {
                showResumeHint();
            }
        }
        refreshIllustrationCatalog();
    }

    private void refreshIllustrationCatalog() {
        IllustrationCatalog.loadAsync(this, bookId, json -> {
            if (json == null || isFinishing() || isDestroyed()) {
                return;
            }
            List<Illustration> next = IllustrationParser.parse(json);
            if (next.isEmpty() || sameIllustrationContent(next, allIllustrations)) {
                return;
            }
            allIllustrations.clear();
            allIllustrations.addAll(next);
            rerenderCurrentChapter();
        });
    }

    /** 按内容比较两份插图列表，与顺序无关。 */
    private static boolean sameIllustrationContent(List<Illustration> a, List<Illustration> b) {
        if (a.size() != b.size()) {
            return false;
        }
        return signature(a).equals(signature(b));
    }

    private static List<String> signature(List<Illustration> list) {
        List<String> keys = new ArrayList<>(list.size());
        for (Illustration item : list) {
            StringBuilder sb = new StringBuilder();
            sb.append(item.getChapterNo()).append('\u0001');
            sb.append(nz(item.getFile())).append('\u0001');
            sb.append(nz(item.getCaption())).append('\u0001');
            sb.append(nz(item.getTag())).append('\u0001');
            sb.append(item.getPersonLine()).append('\u0001');
            List<String> anchors = item.getAnchors();
            for (int i = 0; i < anchors.size(); i++) {
                if (i > 0) {
                    sb.append('\u0002');
                }
                sb.append(nz(anchors.get(i)));
            }
            keys.add(sb.toString());
        }
        Collections.sort(keys);
        return keys;
    }

    private static String nz(String s) {
        return s == null ? "" : s;
    }

    /** 插图目录更新后重新渲染当前章。 */
    private void rerenderCurrentChapter() {
        if (adapter == null || manifest == null) {
            return;
        }
        Chapter chapter = manifest.getChapterByNo(currentChapterNo);
        if (chapter == null) {
            return;
        }
        String rawText = AssetReader.readText(this, chapter.getAssetPath(bookId));
        if (rawText == null || rawText.trim().isEmpty()) {
            return;
        }
        List<ReaderBlock> blocks = ChapterParser.parse(rawText,
                IllustrationParser.filterByChapter(allIllustrations, currentChapterNo), readingStyle);
        adapter.submit(blocks);
        applyFontSettings();
    }

    private void setupIntroOverlay() {
        overlayIntro = findViewById(R.id.overlayIntro);
        if (overlayIntro == null) {
            return;
        }
        ivIntroImage = overlayIntro.findViewById(R.id.ivIntroImage);
        introProgressFill = overlayIntro.findViewById(R.id.introProgressFill);
        tvIntroBook = overlayIntro.findViewById(R.id.tvIntroBook);
        tvIntroChapter = overlayIntro.findViewById(R.id.tvIntroChapter);
        tvIntroMeta = overlayIntro.findViewById(R.id.tvIntroMeta);
        tvIntroHint = overlayIntro.findViewById(R.id.tvIntroHint);
        overlayIntro.setOnClickListener(v -> dismissIntro());
        overlayIntro.setVisibility(View.GONE);
    }

    private void showIntro(int targetChapterNo) {
        if (overlayIntro == null || manifest == null) {
            introPending = false;
            return;
        }
        introPending = false;
        introVisible = true;
        introChapterApplied = false;
        tvIntroBook.setText(manifest.getTitle());
        Chapter chapter = manifest.getChapterByNo(targetChapterNo);
        if (chapter != null && tvIntroChapter != null) {
            String chapterLine = readingStyle.formatChapterLabel(chapter.getNo(), chapter.getName());
            tvIntroChapter.setText(chapterLine == null ? getString(R.string.reader_chapter_title,
                    chapter.getNo(), chapter.getName()) : chapterLine);
        }
        if (tvIntroMeta != null) {
            tvIntroMeta.setText("");
        }
        if (introProgressFill != null) {
            introProgressFill.setScaleX(0f);
        }
        overlayIntro.animate().cancel();
        overlayIntro.setAlpha(1f);
        overlayIntro.setVisibility(View.VISIBLE);
        if (ivIntroImage != null) {
            ivIntroImage.animate().cancel();
            ivIntroImage.setAlpha(0f);
            ivIntroImage.setScaleX(1f);
            ivIntroImage.setScaleY(1f);
        }
        float density = getResources().getDisplayMetrics().density;
        animateIntroText(tvIntroBook, 16f * density, 80L);
        animateIntroText(tvIntroChapter, 16f * density, 180L);
        animateIntroText(tvIntroHint, 0f, 520L);

        overlayIntro.removeCallbacks(introDismissTask);
        overlayIntro.postDelayed(introDismissTask, INTRO_STAY_MS);
    }

    private void animateIntroText(View view, float startTranslationY, long delay) {
        if (view == null) {
            return;
        }
        view.animate().cancel();
        view.setAlpha(0f);
        view.setTranslationY(startTranslationY);
        view.animate()
                .alpha(1f)
                .translationY(0f)
                .setStartDelay(delay)
                .setDuration(INTRO_FADE_MS)
                .start();
    }

    private void dismissIntro() {
        if (!introVisible || overlayIntro == null) {
            return;
        }
        introVisible = false;
        overlayIntro.removeCallbacks(introDismissTask);
        overlayIntro.animate().cancel();
        overlayIntro.animate()
                .alpha(0f)
                .setDuration(INTRO_FADE_MS)
                .withEndAction(() -> {
                    if (overlayIntro != null) {
                        overlayIntro.setVisibility(View.GONE);
                        overlayIntro.setAlpha(1f);
                        if (ivIntroImage != null) {
                            IllustrationLoader.cancel(ivIntroImage);
                            ivIntroImage.setAlpha(0f);
                        }
                        if (introProgressAnimator != null) {
                            introProgressAnimator.cancel();
                            introProgressAnimator = null;
                        }
                        if (pendingResumeHint) {
                            pendingResumeHint = false;
                            showResumeHint();
                        }
                    }
                })
                .start();
    }

    private void updateIntroForChapter(List<ReaderBlock> blocks, int startPosition) {
        if (!introVisible || introChapterApplied || blocks == null || blocks.isEmpty()) {
            return;
        }
        introChapterApplied = true;

        Illustration illustration = isContentUnlocked() ? pickNearestIllustration(blocks, startPosition) : null;
        if (illustration != null && ivIntroImage != null) {
            int width = getResources().getDisplayMetrics().widthPixels;
            IllustrationLoader.load(ivIntroImage, bookId, illustration.getFile(), width, () -> {
                if (ivIntroImage == null || isFinishing() || isDestroyed()) {
                    return;
                }
                ivIntroImage.animate()
                        .alpha(1f)
                        .setDuration(INTRO_IMAGE_FADE_MS)
                        .start();
                ivIntroImage.setScaleX(1f);
                ivIntroImage.setScaleY(1f);
                ivIntroImage.animate()
                        .scaleX(1.06f)
                        .scaleY(1.06f)
                        .setDuration(INTRO_STAY_MS + INTRO_FADE_MS)
                        .start();
            });
        }

        int totalChapters = manifest == null ? 0 : manifest.getCount();
        if (totalChapters <= 0) {
            return;
        }
        int blockCount = blocks.size();
        int position = Math.max(0, Math.min(startPosition, blockCount));
        float chapterFraction = blockCount > 0 ? (float) position / blockCount : 0f;
        float overall = (currentChapterNo - 1 + chapterFraction) / totalChapters;
        int percent = Math.round(overall * 100f);
        if (percent < 0) {
            percent = 0;
        }
        if (percent > 100) {
            percent = 100;
        }
        animateIntroProgress(percent, totalChapters);
    }

    private static Illustration pickNearestIllustration(List<ReaderBlock> blocks, int startPosition) {
        int count = blocks.size();
        int center = Math.max(0, Math.min(startPosition, count - 1));
        for (int delta = 0; delta < count; delta++) {
            int next = center + delta;
            if (next < count && blocks.get(next).isImage()) {
                return blocks.get(next).getIllustration();
            }
            int prev = center - delta;
            if (prev >= 0 && prev < count && blocks.get(prev).isImage()) {
                return blocks.get(prev).getIllustration();
            }
        }
        return null;
    }

    private void animateIntroProgress(int percent, int totalChapters) {
        if (tvIntroMeta == null) {
            return;
        }
        if (introProgressAnimator != null) {
            introProgressAnimator.cancel();
        }
        final boolean resumed = introResumed;
        final String newText = getString(R.string.reader_intro_meta_new, totalChapters, currentChapterNo);
        if (!resumed) {
            tvIntroMeta.setText(newText);
        }
        float target = percent / 100f;
        ValueAnimator animator = ValueAnimator.ofFloat(0f, target);
        animator.setDuration(INTRO_PROGRESS_MS);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.addUpdateListener(anim -> {
            float value = (Float) anim.getAnimatedValue();
            if (introProgressFill != null) {
                introProgressFill.setScaleX(value);
            }
            if (resumed && tvIntroMeta != null) {
                int shown = Math.round(value * 100f);
                tvIntroMeta.setText(getString(R.string.reader_intro_meta, totalChapters, shown));
            }
        });
        introProgressAnimator = animator;
        animator.start();
    }

    private void showResumeHint() {
        if (tvResumeHint == null) {
            return;
        }
        tvResumeHint.removeCallbacks(showResumeHintTask);
        tvResumeHint.removeCallbacks(hideResumeHintTask);
        tvResumeHint.postDelayed(showResumeHintTask, RESUME_HINT_DELAY_MS);
    }

    private void performShowResumeHint() {
        if (isFinishing() || isDestroyed() || tvResumeHint == null) {
            return;
        }
        resumeHintShowing = true;
        tvResumeHint.animate().cancel();
        tvResumeHint.setVisibility(View.VISIBLE);
        tvResumeHint.setAlpha(0f);
        tvResumeHint.animate().alpha(1f).setDuration(RESUME_HINT_FADE_MS).start();
        tvResumeHint.removeCallbacks(hideResumeHintTask);
        tvResumeHint.postDelayed(hideResumeHintTask, RESUME_HINT_DELAY_MS + RESUME_HINT_STAY_MS);
    }

    private void dismissResumeHint() {
        if (tvResumeHint == null) {
            return;
        }
        tvResumeHint.removeCallbacks(showResumeHintTask);
        tvResumeHint.removeCallbacks(hideResumeHintTask);
        if (!resumeHintShowing) {
            tvResumeHint.animate().cancel();
            tvResumeHint.setVisibility(View.GONE);
            return;
        }
        resumeHintShowing = false;
        tvResumeHint.animate().cancel();
        tvResumeHint.animate()
                .alpha(0f)
                .setDuration(RESUME_HINT_FADE_MS)
                .withEndAction(() -> {
                    if (tvResumeHint != null) {
                        tvResumeHint.setVisibility(View.GONE);
                    }
                })
                .start();
    }

    private void enableHideHintOnScroll() {
        recyclerViewContent.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                if (!resumeHintShowing || (dx == 0 && dy == 0)) {
                    return;
                }
                dismissResumeHint();
            }
        });
    }

    private void enableProgressAutoSave() {
        recyclerViewContent.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    saveCurrentProgress();
                }
            }
        });
    }

    /** 切换章节时在顶部短暂提示新章节名。 */
    private void showChapterSwitchHint(Chapter chapter) {
        if (tvChapterSwitchHint == null || chapter == null || isFinishing() || isDestroyed()) {
            return;
        }
        long stayMs = chapterHintStayMs();
        if (stayMs <= 0L) {
            return; // 用户关闭了章节提示。
        }
        hideResumeHintNow();
        String hintLine = readingStyle.formatChapterHint(chapter.getNo(), chapter.getName());
        tvChapterSwitchHint.setText(hintLine == null ? getString(R.string.reader_chapter_switch_hint,
                chapter.getNo(), chapter.getName()) : hintLine);
        Log.d(TAG, "切回提示：第" + chapter.getNo() + "回 " + chapter.getName());
        tvChapterSwitchHint.removeCallbacks(hideChapterHintTask);
        tvChapterSwitchHint.animate().cancel();
        tvChapterSwitchHint.setVisibility(View.VISIBLE);
        tvChapterSwitchHint.setAlpha(0f);
        tvChapterSwitchHint.animate().alpha(1f).setDuration(CHAPTER_HINT_FADE_MS).start();
        tvChapterSwitchHint.postDelayed(hideChapterHintTask, stayMs);
    }

    private void hideChapterSwitchHint() {
        if (tvChapterSwitchHint == null) {
            return;
        }
        tvChapterSwitchHint.removeCallbacks(hideChapterHintTask);
        tvChapterSwitchHint.animate().cancel();
        if (isFinishing() || isDestroyed()) {
            tvChapterSwitchHint.setVisibility(View.GONE);
            return;
        }
        tvChapterSwitchHint.animate()
                .alpha(0f)
                .setDuration(CHAPTER_HINT_FADE_MS)
                .withEndAction(() -> {
                    if (tvChapterSwitchHint != null) {
                        tvChapterSwitchHint.setVisibility(View.GONE);
                    }
                })
                .start();
    }

    private void hideResumeHintNow() {
        if (tvResumeHint == null) {
            return;
        }
        tvResumeHint.removeCallbacks(showResumeHintTask);
        tvResumeHint.removeCallbacks(hideResumeHintTask);
        tvResumeHint.animate().cancel();
        resumeHintShowing = false;
        tvResumeHint.setVisibility(View.GONE);
    }

    private void openChapter(int chapterNo) {
        dismissResumeHint();
        openChapter(chapterNo, 0, 0);
    }

    private void goToAdjacentChapter(boolean forward) {
        if (manifest == null) {
            return;
        }
        int target = forward
                ? manifest.getNextChapterNo(currentChapterNo)
                : manifest.getPrevChapterNo(currentChapterNo);
        if (target < 0) {
            toast(getString(forward ? R.string.reader_toast_last_chapter : R.string.reader_toast_first_chapter));
            return;
        }
        if (forward) {
            // 下一章从顶部开始。
            openChapter(target);
        } else {
            // 上一章停在末尾。
            openChapterAtBottom(target);
        }
    }

    private void openChapterAtBottom(int chapterNo) {
        dismissResumeHint();
        openChapterInternal(chapterNo, 0, 0, true);
    }

    private void openChapter(int chapterNo, int startPosition, int startTopOffset) {
        openChapterInternal(chapterNo, startPosition, startTopOffset, false);
    }

    private void openChapterInternal(int chapterNo, int startPosition, int startTopOffset,
                                      boolean showAtBottom) {
        Chapter chapter = manifest.getChapterByNo(chapterNo);
        if (chapter == null) {
            toast(getString(R.string.reader_toast_no_data, bookId));
            return;
        }
        boolean chapterChanged = chapterNo != currentChapterNo;
        String rawText = AssetReader.readText(this, chapter.getAssetPath(bookId));
        if (rawText == null || rawText.trim().isEmpty()) {
            toast(getString(R.string.reader_toast_chapter_empty));
            return;
        }
        currentChapterNo = chapterNo;

        List<ReaderBlock> blocks = ChapterParser.parse(rawText,
                IllustrationParser.filterByChapter(allIllustrations, chapterNo), readingStyle);
        if (readingStyle.needsSyntheticHeading()) {
            String headLine = readingStyle.formatShortChapterLabel(chapterNo);
            if (headLine != null && !headLine.isEmpty()) {
                blocks.add(0, ReaderBlock.heading(headLine));
            }
        }
        boolean chapterUnlocked = isContentUnlocked();
        if (adapter == null) {
            adapter = new ReaderAdapter(bookId, blocks, chapterUnlocked, this);
            recyclerViewContent.setAdapter(adapter);
        } else {
            adapter.submit(blocks);
            adapter.setUnlocked(chapterUnlocked);
        }
        adapter.applyReadingStyle(readingStyle);
        applyFontSettings();
        refreshNotes();
        updateIntroForChapter(blocks, startPosition);
        if (catalogAdapter != null) {
            catalogAdapter.setCurrentChapter(chapterNo);
        }
        if (showAtBottom) {
            scrollToBottomAfterLayout();
        } else if (startPosition > 0 || startTopOffset != 0) {
            scrollToPositionAfterLayout(startPosition, startTopOffset);
        } else {
            recyclerViewContent.scrollToPosition(0);
        }
        updateChapterTitle(chapter);
        resetPageChars();
        refreshPageBar();
        if (!initialChapterLoaded) {
            initialChapterLoaded = true;   // 首次打开不显示章节切换提示。
        } else if (chapterChanged) {
            showChapterSwitchHint(chapter);
        }
    }

    /**
     * 先滚到最后一项，再由 {@link #pinToBottomTask} 反复下滚直到真正到底。
     */
    private void scrollToBottomAfterLayout() {
        if (adapter == null) {
            return;
        }
        int lastPos = adapter.getItemCount() - 1;
        if (lastPos < 0) {
            return;
        }
        pinToBottom = true;
        pinToBottomAttempts = 0;
        recyclerViewContent.scrollToPosition(lastPos);
        recyclerViewContent.removeCallbacks(pinToBottomTask);
        recyclerViewContent.postDelayed(pinToBottomTask, PIN_BOTTOM_INTERVAL_MS);
    }

    private void scrollToPositionAfterLayout(int startPosition, int startTopOffset) {
        RecyclerView.LayoutManager lm = recyclerViewContent.getLayoutManager();
        if (!(lm instanceof LinearLayoutManager)) {
            return;
        }
        LinearLayoutManager layoutManager = (LinearLayoutManager) lm;
        recyclerViewContent.post(() -> {
            if (isFinishing() || isDestroyed()) {
                return;
            }
            layoutManager.scrollToPositionWithOffset(startPosition, startTopOffset);
        });
    }

    private void updateChapterTitle(Chapter chapter) {
        String titleLine = readingStyle.formatChapterLabel(chapter.getNo(), chapter.getName());
        tvChapterTitle.setText(titleLine == null ? getString(R.string.reader_chapter_title,
                chapter.getNo(), chapter.getName()) : titleLine);
    }

    // ==================== 页码导航 ====================

    /**
     * 绑定页码栏：上一页/下一页/首页/末页按钮与页码输入框。
     */
    private void bindPageBar() {
        if (etPageNo == null || btnPagePrev == null || btnPageNext == null) {
            return;
        }
        btnPagePrev.setOnClickListener(v -> stepOnePage(-1));
        btnPageNext.setOnClickListener(v -> stepOnePage(1));
        if (btnPageFirst != null) {
            btnPageFirst.setOnClickListener(v -> jumpToPage(1, totalPages()));
        }
        if (btnPageLast != null) {
            btnPageLast.setOnClickListener(v -> {
                int last = totalPages();
                jumpToPage(last, last);
            });
        }
        etPageNo.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_GO
                    || actionId == EditorInfo.IME_ACTION_DONE
                    || actionId == EditorInfo.IME_ACTION_SEND) {
                commitPageInput();
                return true;
            }
            return false;
        });
        etPageNo.setOnFocusChangeListener((v, hasFocus) -> {
            if (!hasFocus) {
                commitPageInput();
            }
        });
    }

    /** 提交输入的页码；无效输入时恢复显示当前页。 */
    private void commitPageInput() {
        if (syncingPageInput || recyclerViewContent == null) {
            return;
        }
        int total = totalPages();
        int entered = parsePageInput();
        if (entered <= 0) {
            hidePageKeyboard();
            updatePageIndicator(currentPage(total), total);
            return;
        }
        jumpToPage(entered, total);
    }

    /** 解析输入的页码，无效时返回 -1。 */
    private int parsePageInput() {
        if (etPageNo == null || etPageNo.getText() == null) {
            return -1;
        }
        String raw = etPageNo.getText().toString().trim();
        if (raw.isEmpty()) {
            return -1;
        }
        try {
            return Integer.parseInt(raw);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private void stepOnePage(int delta) {
        int total = totalPages();
        int entered = parsePageInput();
        int base = entered > 0 ? entered : currentPage(total);
        jumpToPage(base + delta, total);
    }

    /**
     * 跳到指定页：按字数定位到对应项，并按项内字数比例估算偏移。
     */
    private void jumpToPage(int targetPage, int total) {
        if (recyclerViewContent == null || adapter == null || total <= 0) {
            return;
        }
        int page = Math.max(1, Math.min(targetPage, total));
        if (page != targetPage) {
            toast(getString(R.string.reader_page_clamped, total, page));
        }
        hidePageKeyboard();
        recyclerViewContent.stopScroll();
        updatePageIndicator(page, total);
        ensurePageChars();
        int targetOffsetChars = (page - 1) * PAGE_CHARS;
        int position = positionForCharOffset(targetOffsetChars);
        int posChars = adapter.getTextLength(position);
        int topOffset = 0;
        if (posChars > 0) {
            float frac = (float) (targetOffsetChars - pageCharBefore[position]) / posChars;
            // 向上取整：读回页码时不会落在上一页的最后一个字上
            topOffset = -(int) Math.ceil(frac * measuredItemHeight(position));
        }
        RecyclerView.LayoutManager lm = recyclerViewContent.getLayoutManager();
        if (lm instanceof LinearLayoutManager) {
            ((LinearLayoutManager) lm).scrollToPositionWithOffset(position, topOffset);
            recyclerViewContent.post(pageJumpDoneTask);
        }
    }

    private void resetPageChars() {
        pageCharBefore = null;
        pageTotalChars = 0;
        pageCharsItemCount = -1;
    }

    /** 计算各项之前的累计字数；项数未变时复用。 */
    private void ensurePageChars() {
        if (adapter == null) {
            return;
        }
        int n = adapter.getItemCount();
        if (pageCharBefore != null && pageCharsItemCount == n) {
            return;
        }
        int[] before = new int[n + 1];
        int sum = 0;
        for (int i = 0; i < n; i++) {
            before[i] = sum;
            sum += adapter.getTextLength(i);
        }
        before[n] = sum;
        pageCharBefore = before;
        pageTotalChars = sum;
        pageCharsItemCount = n;
    }

    /** 二分查找包含 charOffset 的项。 */
    private int positionForCharOffset(int charOffset) {
        ensurePageChars();
        int n = adapter == null ? 0 : adapter.getItemCount();
        if (n <= 0 || pageCharBefore == null) {
            return 0;
        }
        int lo = 0;
        int hi = n - 1;
        while (lo < hi) {
            int mid = (lo + hi + 1) >>> 1;
            if (pageCharBefore[mid] <= charOffset) {
                lo = mid;
            } else {
                hi = mid - 1;
            }
        }
        return lo;
    }

    /** 按正文可用宽度测量指定项的高度，至少为 1。 */
    private int measuredItemHeight(int position) {
        if (adapter == null || recyclerViewContent == null) {
            return 1;
        }
        int width = recyclerViewContent.getWidth()
                - recyclerViewContent.getPaddingLeft()
                - recyclerViewContent.getPaddingRight()
                - ReaderAdapter.itemHorizontalMargins(recyclerViewContent);
        if (width <= 0) {
            return 1;
        }
        return Math.max(1, adapter.measureItemHeight(recyclerViewContent, position, width));
    }

    /** 可视区顶部之前的字数：首个可见项之前的字数加上该项已滚出部分的比例。 */
    private float charsAtViewportTop() {
        ensurePageChars();
        if (recyclerViewContent == null || adapter == null || pageCharBefore == null) {
            return 0f;
        }
        RecyclerView.LayoutManager lm = recyclerViewContent.getLayoutManager();
        if (!(lm instanceof LinearLayoutManager)) {
            return 0f;
        }
        LinearLayoutManager llm = (LinearLayoutManager) lm;
        int pos = llm.findFirstVisibleItemPosition();
        if (pos == RecyclerView.NO_POSITION || pos >= pageCharBefore.length - 1) {
            return 0f;
        }

        float chars = pageCharBefore[pos];
        int textLen = adapter.getTextLength(pos);
        if (textLen > 0) {
            View v = llm.findViewByPosition(pos);
            if (v != null && v.getHeight() > 0) {
                int headerHidden = recyclerViewContent.getPaddingTop() - v.getTop();
                float frac = Math.max(0f, Math.min(1f, (float) headerHidden / v.getHeight()));
                chars += frac * textLen;
            }
        }
        return chars;
    }

    private int totalPages() {
        ensurePageChars();
        return Math.max(1, (pageTotalChars + PAGE_CHARS - 1) / PAGE_CHARS);
    }

    private int currentPage(int total) {
        int safeTotal = Math.max(1, total);
        // 已滚到底时视为最后一页。
        if (recyclerViewContent != null && !recyclerViewContent.canScrollVertically(1)) {
            return safeTotal;
        }
        int page = (int) (charsAtViewportTop() / PAGE_CHARS) + 1;
        return Math.max(1, Math.min(page, safeTotal));
    }

    private void updatePageIndicator(int page, int total) {
        if (tvPageTotal != null) {
            tvPageTotal.setText(getString(R.string.reader_page_total, total));
        }
        if (etPageNo != null && !etPageNo.hasFocus()) {
            syncingPageInput = true;
            etPageNo.setText(String.valueOf(page));
            etPageNo.setSelection(etPageNo.getText().length());
            syncingPageInput = false;
        }
        if (btnPagePrev != null) {
            btnPagePrev.setEnabled(page > 1);
        }
        if (btnPageNext != null) {
            btnPageNext.setEnabled(page < total);
        }
        if (btnPageFirst != null) {
            btnPageFirst.setEnabled(page > 1);
        }
        if (btnPageLast != null) {
            btnPageLast.setEnabled(page < total);
        }
    }

    /**
     * 菜单可见时刷新页码栏；输入框有焦点时只更新总页数。
     */
    private void refreshPageBar() {
        if (!menuVisible || recyclerViewContent == null || etPageNo == null) {
            return;
        }
        int total = totalPages();
        if (etPageNo.hasFocus()) {
            if (tvPageTotal != null) {
                tvPageTotal.setText(getString(R.string.reader_page_total, total));
            }
        } else {
            updatePageIndicator(currentPage(total), total);
        }
    }

    private void hidePageKeyboard() {
        if (etPageNo == null) {
            return;
        }
        syncingPageInput = true;
        etPageNo.clearFocus();
        syncingPageInput = false;
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(etPageNo.getWindowToken(), 0);
        }
    }

    /**
     * 输入法弹出时按输入法高度超出导航栏的部分抬高底部菜单。
     */
    private void applyMenuImeLift(int navBottom, int imeBottom) {
        if (layoutMenu == null) {
            return;
        }
        ViewGroup.LayoutParams lp = layoutMenu.getLayoutParams();
        if (!(lp instanceof ViewGroup.MarginLayoutParams)) {
            return;
        }
        ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) lp;
        if (menuBaseBottomMargin < 0) {
            menuBaseBottomMargin = mlp.bottomMargin;
        }
        int lift = Math.max(0, imeBottom - navBottom);
        int target = menuBaseBottomMargin + lift;
        if (mlp.bottomMargin != target) {
            mlp.bottomMargin = target;
            layoutMenu.setLayoutParams(mlp);
        }
    }

    private void enablePageTracking() {
        recyclerViewContent.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                if (menuVisible && (dx != 0 || dy != 0)
                        && (etPageNo == null || !etPageNo.hasFocus())) {
                    recyclerViewContent.removeCallbacks(refreshPageBarTask);
                    recyclerViewContent.postDelayed(refreshPageBarTask, PAGE_REFRESH_DEBOUNCE_MS);
                }
            }
        });
    }

    // ==================== 点击正文 ====================

    /** 点中地名打开地图，点中注释打开笔记抽屉，否则点中屏幕中部时切换菜单。 */
    private void handleCenterTap(float x, float y, boolean inCenter, boolean handled) {
        if (handled) {
            return;
        }
        NoteMarkSpan.PlaceHit hit = adapter == null ? null : adapter.findPlaceAt(recyclerViewContent, x, y);
        if (hit != null) {
            openPlaceMap(hit);
            return;
        }
        Note note = adapter == null ? null : adapter.findNoteAt(recyclerViewContent, x, y);
        if (note != null) {
            openNoteDrawer(note);
            return;
        }
        if (inCenter && openDrawer == 0) {
            toggleMenu();
        }
    }

    private void openNoteDrawer(Note note) {
        Log.d(TAG, "点中注释标记：" + note.getSurface() + " (" + note.getId() + ")");
        if (!isContentUnlocked()) {
            if (openDrawer != 2) {
                openNotesDrawer();
            }
            return;
        }
        if (openDrawer != 2) {
            openNotesDrawer();
        } else {
            refreshNotes();
        }
        highlightNoteInDrawer(note);
    }

    /** 在笔记列表中高亮并滚到该注释；不在列表中时插到首位。 */
    private void highlightNoteInDrawer(Note note) {
        if (notesAdapter == null || rvNotes == null) {
            return;
        }
        int index = notesAdapter.indexOf(note.getId());
        if (index < 0) {
            List<Note> reordered = new ArrayList<>();
            reordered.add(note);
            for (Note other : visibleNotes) {
                if (!other.getId().equals(note.getId())) {
                    reordered.add(other);
                }
            }
            visibleNotes.clear();
            visibleNotes.addAll(reordered);
            notesAdapter.submit(visibleNotes);
            tvNotesEmpty.setVisibility(View.GONE);
            rvNotes.setVisibility(View.VISIBLE);
            index = 0;
        }
        notesAdapter.setHighlightedNoteId(note.getId());
        final int target = index;
        rvNotes.post(() -> {
            if (isFinishing() || isDestroyed()) {
                return;
            }
            RecyclerView.LayoutManager lm = rvNotes.getLayoutManager();
            if (lm instanceof LinearLayoutManager) {
                ((LinearLayoutManager) lm).scrollToPositionWithOffset(target, 0);
            }
        });
    }

    private void showNoteDialog(Note note) {
        if (isFinishing() || isDestroyed()) {
            return;
        }
        float sp = ReaderSettingsManager.getTextSize(this).getSp();
        Typeface typeface = ReaderSettingsManager.resolveTypeface(this, readingStyle.lang);
        int index = indexOfNote(visibleNotes, note.getId());
        Note prev = index > 0 ? visibleNotes.get(index - 1) : null;
        Note next = index >= 0 && index < visibleNotes.size() - 1 ? visibleNotes.get(index + 1) : null;
        Runnable onPrev = prev == null ? null : () -> switchNoteDialog(prev);
        Runnable onNext = next == null ? null : () -> switchNoteDialog(next);
        noteDialog = NoticeDialog.create(this)
                .title(note.getSurface())
                .message(buildNoteDialogMessage(note))
                .titleAppearance(sp * NOTE_DIALOG_RATIO_TITLE, typeface)
                .messageAppearance(sp * NOTE_DIALOG_RATIO_BODY, typeface)
                .dismissOnTouchOutside(false)
                .draggable(true)
                .arrows(onPrev, onNext)
                .positive(R.string.reader_note_dialog_ok, null);
        noteDialog.show();
    }

    /** 在已打开的弹窗内切到相邻注释，无法切换时重新弹出。 */
    private void switchNoteDialog(Note note) {
        if (isFinishing() || isDestroyed()) {
            return;
        }
        int index = indexOfNote(visibleNotes, note.getId());
        Note prev = index > 0 ? visibleNotes.get(index - 1) : null;
        Note next = index >= 0 && index < visibleNotes.size() - 1 ? visibleNotes.get(index + 1) : null;
        if (noteDialog != null) {
            Runnable onPrev = prev == null ? null : () -> switchNoteDialog(prev);
            Runnable onNext = next == null ? null : () -> switchNoteDialog(next);
            if (noteDialog.updateFrom(note.getSurface(), buildNoteDialogMessage(note), onPrev, onNext)) {
                return;
            }
        }
        showNoteDialog(note);
    }

    private static int indexOfNote(List<Note> notes, String id) {
        for (int i = 0; i < notes.size(); i++) {
            if (id.equals(notes.get(i).getId())) {
                return i;
            }
        }
        return -1;
    }

    private CharSequence buildNoteDialogMessage(Note note) {
        StringBuilder sb = new StringBuilder();
        String header = joinDot(note.getPinyin(), note.getPosLabel());
        if (!header.isEmpty()) {
            sb.append(header).append("\n\n");
        }
        sb.append(note.getGloss());
        if (!note.getDetail().isEmpty()) {
            sb.append("\n\n").append(note.getDetail());
        }
        return sb.toString();
    }

    /** 用 " · " 连接非空片段。 */
    private static String joinDot(String... parts) {
        StringBuilder sb = new StringBuilder();
        if (parts == null) {
            return "";
        }
        for (String part : parts) {
            String trimmed = nz(part).trim();
            if (!trimmed.isEmpty()) {
                if (sb.length() > 0) {
                    sb.append(" · ");
                }
                sb.append(trimmed);
            }
        }
        return sb.toString();
    }

    // ==================== 菜单 ====================

    private void toggleMenu() {
        setMenuVisible(!menuVisible);
    }

    private void setMenuVisible(boolean visible) {
        if (menuVisible == visible) {
            return;
        }
        menuVisible = visible;
        float shift = 16f * getResources().getDisplayMetrics().density;
        if (visible) {
            dismissResumeHint();
            animateIn(layoutMenu, shift);
            animateIn(tvChapterTitle, -shift);
            refreshPageBar();
            return;
        }
        hidePageKeyboard();
        if (recyclerViewContent != null) {
            recyclerViewContent.removeCallbacks(refreshPageBarTask);
            recyclerViewContent.removeCallbacks(pageJumpDoneTask);
        }
        animateOut(layoutMenu, shift);
        animateOut(tvChapterTitle, -shift);
    }

    private void animateIn(View view, float fromTranslationY) {
        view.animate().cancel();
        view.setVisibility(View.VISIBLE);
        view.setAlpha(0f);
        view.setTranslationY(fromTranslationY);
        view.animate().alpha(1f).translationY(0f).setDuration(MENU_ANIM_DURATION).start();
    }

    private void animateOut(View view, float toTranslationY) {
        view.animate().cancel();
        view.animate()
                .alpha(0f)
                .translationY(toTranslationY)
                .setDuration(MENU_ANIM_DURATION)
                .withEndAction(() -> view.setVisibility(View.GONE))
                .start();
    }

    @Override
    public void onLockedIllustrationClick(Illustration illustration) {
        if (swipeHandledThisGesture) {
            return;
        }
        openPaymentPage();
    }

    private void openPaymentPage() {
        if (!BookShelf.isListed(bookId) && !unlocked) {
            UnlistedPrompt.show(this);
            return;
        }
        Intent intent = new Intent(this, PaymentActivity.class);
        intent.putExtra(EXTRA_BOOK_ID, bookId);
        intent.putExtra("FROM_READER", true);
        startActivity(intent);
    }

    private void setupBackPress() {
        getOnBackPressedDispatcher().addCallback(this, new androidx.activity.OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // 边缘滑动触发的系统返回：按滑动方向打开对应抽屉。
                int echo = edgeSwipeDetector == null ? 0 : edgeSwipeDetector.takePendingBackEcho(BACK_ECHO_WINDOW_MS);
                if (echo != 0) {
                    if (echo == 1 && openDrawer == 0) {
                        openCatalogDrawer();
                        return;
                    }
                    if (echo == 2 && openDrawer == 0) {
                        openNotesDrawer();
                    }
                    return;
                }
                if (introVisible) {
                    dismissIntro();
                    return;
                }
                if (isMapFullVisible()) {
                    hideFullMap();
                    return;
                }
                if (openDrawer == 1 && isCatalogSearchActive()) {
                    resetCatalogSearch();
                    return;
                }
                if (openDrawer != 0) {
                    closeDrawer();
                    return;
                }
                if (menuVisible) {
                    setMenuVisible(false);
                    return;
                }
                setEnabled(false);
                ReaderActivity.this.getOnBackPressedDispatcher().onBackPressed();
            }
        });
    }

    private void toast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }
}
