/*
 * Robolectric tests that drive ReaderActivity the way MainActivity opens it, for books "sg",
 * "sg-en" and a missing "nobook", and check its views, toasts, dialogs, started intents and saved
 * settings and progress. Before each test a ReaderServer serves src/main/assets, and its address
 * is saved through RemoteConfig, so the activity's requests reach it on loopback. Each test builds
 * the activity through open() or an ActivityController it drives by hand. It then advances the
 * paused main looper with idle() so posted work and animations run; await() also sleeps in real
 * time for work that arrives from other threads, such as the map catalog and map images. Touch
 * helpers dispatch MotionEvents to the activity at window coordinates, which works because the
 * content RecyclerView sits at the window origin. tearDown resets the static unlisted list and
 * stops the server, so neither carries into the next test.
 */
package com.example.classicnovelsreader.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.text.Layout;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.example.classicnovelsreader.R;
import com.example.classicnovelsreader.model.BookShelf;
import com.example.classicnovelsreader.utils.AssetReader;
import com.example.classicnovelsreader.utils.ManifestParser;
import com.example.classicnovelsreader.utils.PurchaseManager;
import com.example.classicnovelsreader.utils.ReaderSettingsManager;
import com.example.classicnovelsreader.utils.ReadingProgressManager;
import com.example.classicnovelsreader.utils.RemoteConfig;
import com.example.classicnovelsreader.utils.ZoomableImageView;

import java.nio.file.Path;
import java.time.Duration;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.ReaderServer;

/** The reader started as MainActivity starts it, against the stand-in server on loopback. */
@RunWith(RobolectricTestRunner.class)
public class ReaderActivityTest {

    /**
     * Expected chapter titles as the intro and title bar show them; the chapter body's own first
     * row spells the number differently (see the assertion in readsTheChapterWithItsIllustration),
     * so these do not match the text on the page.
     */
    private static final String CH1 = "第1回　宴桃园豪杰三结义　斩黄巾英雄首立功";
    private static final String CH2 = "第2回　张翼德怒鞭督邮　何国舅谋诛宦竖";

    /**
     * Application context shared with the settings, progress and purchase helpers, so a value
     * written through it before open() is what the activity reads.
     */
    private final Context ctx = RuntimeEnvironment.getApplication();
    private ReaderServer server;
    private ActivityController<ReaderActivity> controller;
    private ReaderActivity a;

    @Before
    public void setUp() throws Exception {
        // The port is read back from server.port() below rather than fixed, and the server serves
        // the same asset tree the app ships with.
        server = ReaderServer.start(0, Path.of("src/main/assets"));
        // as the server settings dialog saves an address
        assertTrue(RemoteConfig.setServerBaseUrl(ctx, "http://127.0.0.1:" + server.port() + "/"));
    }

    @After
    public void tearDown() {
        // The unlisted list is static state; one test sets "sg" as unlisted, and without this
        // reset later tests would see the book as off the shelf.
        BookShelf.setUnlisted(Collections.emptyList());
        server.stop();
    }

    /** Opens "sg" as MainActivity does and lets the intro run out. */
    private ReaderActivity open() {
        // setup() runs create, start, resume and visible in one go; the 3000 ms idle then lets the
        // intro overlay time out, as the first test shows it gone after the same wait. The
        // controller and activity are kept in fields so that helpers and later lifecycle calls act
        // on this instance.
        controller = Robolectric.buildActivity(ReaderActivity.class,
                new Intent(ctx, ReaderActivity.class).putExtra("BOOK_ID", "sg")).setup();
        a = controller.get();
        idle(3000);
        return a;
    }

    /**
     * Advances Robolectric's paused main-looper clock and runs every task that falls due; no
     * wall-clock time passes.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Waits on work that finishes off the main thread. Each round runs 50 ms of looper time, then
     * sleeps 20 ms of real time so other threads can finish and post back. It fails after 10 s of
     * wall-clock time, not looper time.
     */
    private static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            idle(50);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Unchecked cast to whatever type the caller assigns to; a wrong type shows up as a
     * ClassCastException at the call site, and an id not in the layout gives null.
     */
    private <T extends View> T view(int id) {
        return a.findViewById(id);
    }

    private boolean shown(int id) {
        return view(id).getVisibility() == View.VISIBLE;
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    /**
     * Down and event times are both 0. The event goes through the activity's dispatchTouchEvent,
     * so edge-swipe and tap handling at the activity level sees it before any child view does.
     */
    private void send(int action, float x, float y) {
        MotionEvent e = MotionEvent.obtain(0, 0, action, x, y, 0);
        a.dispatchTouchEvent(e);
        e.recycle();
    }

    /**
     * The 500 ms idle after the lift lets the menu, drawer or dialog the tap causes finish
     * appearing before the caller asserts.
     */
    private void tap(float x, float y) {
        send(MotionEvent.ACTION_DOWN, x, y);
        send(MotionEvent.ACTION_UP, x, y);
        idle(500);
    }

    /**
     * Ten evenly spaced moves from start to end. For example, drag(2, 200, 200, 210) steps x by
     * 19.8 and y by 1 per move, starting two pixels from the left edge.
     */
    private void drag(float x0, float y0, float x1, float y1) {
        send(MotionEvent.ACTION_DOWN, x0, y0);
        for (int i = 1; i <= 10; i++) {
            send(MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10);
        }
        send(MotionEvent.ACTION_UP, x1, y1);
        idle(500);
    }

    /** A finger's pull: a move every 16 ms, well past the edge threshold, then the lift (which may fling). */
    private void pull(float y0, float y1) {
        // Uses real uptime as the base so event times advance 16 ms apart and the gesture has a
        // speed. pull(400, 100) moves y by 15 px per step over 320 ms, with the lift at t + 336,
        // which is fast enough to count as a fling.
        long t = android.os.SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 160, y0, 0);
        a.dispatchTouchEvent(down);
        for (int i = 1; i <= 20; i++) {
            MotionEvent move = MotionEvent.obtain(t, t + 16L * i, MotionEvent.ACTION_MOVE, 160, y0 + (y1 - y0) * i / 20, 0);
            a.dispatchTouchEvent(move);
            move.recycle();
            idle(16);   // a frame between moves, as on a device
        }
        MotionEvent up = MotionEvent.obtain(t, t + 16L * 21, MotionEvent.ACTION_UP, 160, y1, 0);
        a.dispatchTouchEvent(up);
        up.recycle();
        down.recycle();
        // Two seconds lets any fling and a chapter switch the pull caused settle before
        // assertions.
        idle(2000);
    }

    /**
     * True only when item 0 is first and its top sits exactly at the top padding, meaning no
     * scroll at all. It assumes the list has at least one child.
     */
    private boolean atTop(RecyclerView rv) {
        return ((LinearLayoutManager) rv.getLayoutManager()).findFirstVisibleItemPosition() == 0
                && rv.getChildAt(0).getTop() == rv.getPaddingTop();
    }

    /**
     * performClick skips touch dispatch, so the activity's own tap handling (the menu toggle) is
     * not involved.
     */
    private void click(int id) {
        view(id).performClick();
        idle(500);
    }

    /** Window point of a word in the chapter text (the reader's RecyclerView sits at the window origin). */
    private float[] pointOf(String word) {
        // Only children currently attached are searched, so the word must be on screen, and only
        // its first occurrence in each TextView counts.
        RecyclerView rv = view(R.id.recyclerViewContent);
        for (int i = 0; i < rv.getChildCount(); i++) {
            View child = rv.getChildAt(i);
            if (!(child instanceof TextView)) continue;
            TextView tv = (TextView) child;
            int at = tv.getText().toString().indexOf(word);
            if (at < 0) continue;
            Layout layout = tv.getLayout();
            int line = layout.getLineForOffset(at);
            // The midpoint between the leading edges of the word's first character and the next
            // one is that character's centre. Adding the view's left and total left padding turns
            // layout x into RecyclerView x, and the same is done for y using the middle of the
            // character's line.
            float x = (layout.getPrimaryHorizontal(at) + layout.getPrimaryHorizontal(at + 1)) / 2;
            return new float[]{tv.getLeft() + tv.getTotalPaddingLeft() + x,
                    tv.getTop() + tv.getTotalPaddingTop() + (layout.getLineTop(line) + layout.getLineBottom(line)) / 2f};
        }
        throw new AssertionError("not on the page: " + word);
    }

    /**
     * Depth-first search for a TextView whose whole text equals the given string; the first hit in
     * child order wins. It returns null rather than failing, so callers can also assert that
     * something is absent.
     */
    private static View find(View root, String text) {
        if (root instanceof TextView && ((TextView) root).getText().toString().equals(text)) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View hit = find(((ViewGroup) root).getChildAt(i), text);
                if (hit != null) return hit;
            }
        }
        return null;
    }

    /**
     * Also asserts the dialog is still showing, so a dialog that was already dismissed fails here
     * rather than later.
     */
    private static Dialog latestDialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        assertNotNull(d);
        assertTrue(d.isShowing());
        return d;
    }

    /**
     * Goes through the OnBackPressedDispatcher so the activity's registered callbacks handle it
     * the way a system back would.
     */
    private static void back(ReaderActivity a) {
        a.getOnBackPressedDispatcher().onBackPressed();
        idle(500);
    }

    /**
     * Parses the sg manifest from assets and records a local unlock for it, the state the reader
     * finds on returning from a finished purchase.
     */
    private void unlockBook() {
        PurchaseManager.unlock(ctx, ManifestParser.parse(
                AssetReader.readText(ctx, "data/sg/manifest.json"), "sg"), "wechat");
    }

    @Test
    public void opensAtChapterOneWithTheIntroThenAtTheSavedPlace() {
        // create() only, so the intro texts can be checked before start; with no saved progress,
        // the meta line says reading starts from chapter 1.
        controller = Robolectric.buildActivity(ReaderActivity.class,
                new Intent(ctx, ReaderActivity.class).putExtra("BOOK_ID", "sg")).create();
        a = controller.get();
        assertTrue(shown(R.id.overlayIntro));
        assertEquals("三国演义", text(R.id.tvIntroBook));
        assertEquals(CH1, text(R.id.tvIntroChapter));
        assertEquals("全书 2 回 · 从第 1 回读起", text(R.id.tvIntroMeta));
        // The intro runs out after the 3000 ms idle, leaving chapter 1 in the title bar.
        controller.start().resume().visible();
        idle(3000);
        assertFalse(shown(R.id.overlayIntro));
        assertEquals(CH1, text(R.id.tvChapterTitle));
        controller.pause().stop().destroy();

        // Saves progress in chapter 2 (the chapter is the third argument, as openChapterTwo also
        // relies on) before a new activity is built, so the intro names chapter 2.
        ReadingProgressManager.saveNow(ctx, "sg", 2, 1, 0);
        controller = Robolectric.buildActivity(ReaderActivity.class,
                new Intent(ctx, ReaderActivity.class).putExtra("BOOK_ID", "sg")).create();
        a = controller.get();
        assertEquals(CH2, text(R.id.tvIntroChapter));
        controller.start();
        // Tapping the overlay closes it without waiting for the timeout, which is why a 1000 ms
        // idle is enough here.
        view(R.id.overlayIntro).performClick();   // a tap closes the intro
        controller.resume().visible();
        idle(1000);
        assertFalse(shown(R.id.overlayIntro));
        assertTrue(text(R.id.tvIntroMeta).startsWith("全书 2 回 · 已读 "));
        assertEquals(CH2, text(R.id.tvChapterTitle));
        // The resume hint appears only on this second opening, which starts from saved progress.
        assertTrue(shown(R.id.tvResumeHint));
    }

    @Test
    public void aBookWithoutDataToastsAndCloses() {
        // An id with no data: the toast carries the id, and the activity finishes during setup.
        a = Robolectric.buildActivity(ReaderActivity.class,
                new Intent(ctx, ReaderActivity.class).putExtra("BOOK_ID", "nobook")).setup().get();
        assertEquals("找不到书籍数据（nobook）", ShadowToast.getTextOfLatestToast());
        assertTrue(a.isFinishing());
    }

    // the English book's labels come from its manifest
    @Test
    public void theEnglishBookLabelsItsChaptersInEnglish() {
        // For this book the intro, title bar, catalog header and switch hint all show the
        // manifest's English labels.
        controller = Robolectric.buildActivity(ReaderActivity.class,
                new Intent(ctx, ReaderActivity.class).putExtra("BOOK_ID", "sg-en")).setup();
        a = controller.get();
        String ch1 = "Chapter 1: Three Heroes Swear Brotherhood in the Peach Garden";
        assertEquals(ch1, text(R.id.tvIntroChapter));
        idle(3000);
        assertEquals(ch1, text(R.id.tvChapterTitle));
        click(R.id.btnCatalog);
        assertEquals("Romance of the Three Kingdoms · 2 chapters", text(R.id.tvCatalogBookInfo));
        // The next-chapter button shows the coming chapter's title in tvChapterSwitchHint.
        click(R.id.btnNextChapter);
        assertEquals("Chapter 2: Zhang Fei Whips the Inspector", text(R.id.tvChapterSwitchHint));
    }

    @Test
    public void readsTheChapterWithItsIllustration() {
        open();
        RecyclerView rv = view(R.id.recyclerViewContent);
        // More than two rows means the title, paragraphs and at least one more item have been laid
        // out.
        assertTrue(rv.getChildCount() > 2);
        assertEquals("第一回　宴桃园豪杰三结义　斩黄巾英雄首立功",
                ((TextView) rv.getChildAt(0)).getText().toString());
        // Scrolls the illustration card into view; its caption TextView's parent is the card item.
        // Chapter 1 is open, so the lock hint is gone and the names are shown.
        rv.scrollBy(0, 2000);
        idle(500);
        View card = find(rv, "桃园三结义");
        assertNotNull(card);
        View item = (View) card.getParent();
        assertEquals(View.GONE, item.findViewById(R.id.tvLockHint).getVisibility());
        assertEquals(View.VISIBLE, item.findViewById(R.id.tvPersonNames).getVisibility());
    }

    @Test
    public void aCentreTapTogglesTheMenuAnEdgeTapDoesNot() {
        open();
        // A tap near the top edge does not open the menu, but one at y 235 toggles it on and off.
        tap(160, 20);
        assertFalse(shown(R.id.layoutMenu));
        tap(160, 235);
        assertTrue(shown(R.id.layoutMenu));
        assertTrue(shown(R.id.tvChapterTitle));
        tap(160, 235);
        assertFalse(shown(R.id.layoutMenu));
    }

    @Test
    public void menuStepsThroughChaptersAndToastsAtTheEnds() {
        open();
        // Stepping before chapter 1 or past chapter 2 only toasts; a real switch also shows the
        // switch hint.
        click(R.id.btnPrevChapter);
        assertEquals("已经是第一回了", ShadowToast.getTextOfLatestToast());
        click(R.id.btnNextChapter);
        assertEquals(CH2, text(R.id.tvChapterTitle));
        assertTrue(shown(R.id.tvChapterSwitchHint));
        click(R.id.btnNextChapter);
        assertEquals("已经是最后一回了", ShadowToast.getTextOfLatestToast());
        click(R.id.btnPrevChapter);
        assertEquals(CH1, text(R.id.tvChapterTitle));
    }

    // native graphics, so chapter 2 wraps into more than a screen as on a device
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void pullingPastTheEndsOpensTheNextAndThePreviousChapter() {
        // Scrolls well past the end so canScrollVertically(1) is false before the upward pull;
        // pulling up opens the next chapter scrolled to its top.
        open();
        RecyclerView rv = view(R.id.recyclerViewContent);
        rv.scrollBy(0, 50000);
        idle(500);
        assertFalse(rv.canScrollVertically(1));
        pull(400, 100);
        assertEquals(CH2, text(R.id.tvChapterTitle));
        assertTrue("the next chapter stays at its top", atTop(rv));
        rv.scrollBy(0, 50000);
        idle(500);
        // At the last chapter the same pull only toasts.
        pull(400, 100);
        assertEquals("已经是最后一回了", ShadowToast.getTextOfLatestToast());

        rv.scrollToPosition(0);
        idle(500);
        // A downward pull at the top opens the previous chapter scrolled to its end; at chapter 1
        // it only toasts.
        pull(100, 400);
        assertEquals(CH1, text(R.id.tvChapterTitle));
        assertFalse("the previous chapter opens at its end", rv.canScrollVertically(1));
        rv.scrollToPosition(0);
        idle(500);
        pull(100, 400);
        assertEquals("已经是第一回了", ShadowToast.getTextOfLatestToast());
    }

    // native graphics, so text wraps into lines as on a device
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void pageBarRestoresBadInputAndClampsPages() {
        open();
        // The tap lands on paragraph text without a note or place mark, so it is handled as a
        // plain tap and the page bar shows three pages.
        tap(160, 160);   // the first paragraph: no mark there
        assertEquals("/ 3 页", text(R.id.tvPageTotal));
        assertFalse(view(R.id.btnPageFirst).isEnabled());
        EditText page = view(R.id.etPageNo);
        // typed with the field focused, as a user types
        assertTrue(page.requestFocus());
        page.setText("xy");
        // Non-numeric input and empty input both put back the current page, "1", whether the
        // action is GO or DONE.
        page.onEditorAction(EditorInfo.IME_ACTION_GO);
        idle(300);
        assertEquals("1", page.getText().toString());
        assertTrue(page.requestFocus());
        page.setText("");
        page.onEditorAction(EditorInfo.IME_ACTION_DONE);
        idle(300);
        assertEquals("1", page.getText().toString());
        assertTrue(page.requestFocus());
        // A number past the end is clamped: "9" jumps to page 3 with a toast naming both numbers,
        // and on the last page the next and last buttons are disabled.
        page.setText("9");
        page.onEditorAction(EditorInfo.IME_ACTION_GO);
        idle(300);
        assertEquals("共 3 页，已跳到第 3 页", ShadowToast.getTextOfLatestToast());
        assertEquals("3", page.getText().toString());
        assertFalse(view(R.id.btnPageLast).isEnabled());
        assertFalse(view(R.id.btnPageNext).isEnabled());
        // First returns to page 1, where prev is disabled, and next then steps one page at a time.
        click(R.id.btnPageFirst);
        assertEquals("1", page.getText().toString());
        assertFalse(view(R.id.btnPagePrev).isEnabled());
        click(R.id.btnPageNext);
        assertEquals("2", page.getText().toString());
        assertTrue(view(R.id.btnPageFirst).isEnabled());
        click(R.id.btnPageNext);
        assertEquals("3", page.getText().toString());
    }

    @Test
    public void leftEdgeSwipeOpensTheCatalogAndARowOpensThatChapter() {
        open();
        // Starting at x 2 counts as a left-edge swipe and opens the catalog. The current chapter's
        // row is selected, and a row click opens that chapter and closes the drawer.
        drag(2, 200, 200, 210);
        assertTrue(shown(R.id.includeDrawerCatalog));
        assertEquals("《三国演义》· 共 2 回", text(R.id.tvCatalogBookInfo));
        RecyclerView rows = view(R.id.rvCatalog);
        assertTrue(rows.getChildAt(0).isSelected());
        rows.getChildAt(1).performClick();
        idle(500);
        assertFalse(shown(R.id.includeDrawerCatalog));
        assertEquals(CH2, text(R.id.tvChapterTitle));
        // The same swipe started at x 200 opens nothing.
        drag(200, 200, 0, 210);   // a swipe away from the left edge opens nothing
        assertFalse(shown(R.id.includeDrawerCatalog));
    }

    @Test
    public void catalogSearchFiltersAndBackClearsItFirst() {
        open();
        tap(160, 235);
        click(R.id.btnCatalog);
        EditText search = view(R.id.etCatalogSearch);
        // A title word finds one chapter. "2章" also finds one, although no title contains it, so
        // the search matches more than the literal title text.
        search.setText("督邮");
        idle(300);
        assertEquals("找到 1 回", text(R.id.tvCatalogSearchInfo));
        assertEquals(1, ((RecyclerView) view(R.id.rvCatalog)).getAdapter().getItemCount());
        search.setText("2章");
        idle(300);
        assertEquals("找到 1 回", text(R.id.tvCatalogSearchInfo));
        search.setText("赤壁");
        idle(300);
        assertEquals("没有找到“赤壁”", text(R.id.tvCatalogSearchInfo));
        // The first back only clears the query and leaves the drawer open; the second closes the
        // drawer.
        back(a);
        assertEquals("", search.getText().toString());
        assertTrue(shown(R.id.includeDrawerCatalog));
        back(a);
        assertFalse(shown(R.id.includeDrawerCatalog));
    }

    @Test
    public void drawerHomeSavesAndGoesBackToTheShelf() {
        open();
        click(R.id.btnCatalog);
        click(R.id.btnDrawerHome);
        // Home starts MainActivity with FLAG_ACTIVITY_CLEAR_TOP, finishes the reader and leaves
        // chapter 1 saved as progress.
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(a.isFinishing());
        assertEquals(1, ReadingProgressManager.load(ctx, "sg").chapterNo);
    }

    @Test
    public void rightEdgeSwipeOpensTheNotesOfThePageAndSwipingBackClosesThem() {
        open();
        // Starting at x 318 counts as a right-edge swipe; the notes drawer lists the notes of the
        // visible page, and a rightward drag closes it.
        drag(318, 200, 100, 210);
        assertTrue(shown(R.id.includeDrawerNotes));
        assertEquals("当前页出现的释词，点按查看详解", text(R.id.tvNotesHint));
        RecyclerView notes = view(R.id.rvNotes);
        assertTrue(notes.getAdapter().getItemCount() > 0);
        assertNotNull(find(notes, "慨然"));
        drag(100, 200, 300, 210);
        assertFalse(shown(R.id.includeDrawerNotes));
    }

    @Test
    public void tappingANoteMarkOpensTheNotesWithItHighlighted() {
        open();
        // A tap on a note mark opens the notes instead of toggling the menu. The highlighted row
        // is two parents above the label, and its background is created from the highlight
        // drawable.
        float[] p = pointOf("慨然");
        tap(p[0], p[1]);
        assertTrue(shown(R.id.includeDrawerNotes));
        assertFalse("the menu stays closed", shown(R.id.layoutMenu));
        View row = (View) find(view(R.id.rvNotes), "慨然").getParent().getParent();
        assertEquals(shadowOf(row.getBackground()).getCreatedFromResId(), R.drawable.bg_drawer_item_highlight);
    }

    @Test
    public void aNoteRowOpensItsDialogWhoseArrowsStepThroughThePage() {
        open();
        click(R.id.btnNotes);
        View row = (View) find(view(R.id.rvNotes), "慨然").getParent().getParent();
        // A row click closes the drawer and opens the note's dialog; its arrows step to the page's
        // next note, 张飞, and back.
        row.performClick();
        idle(500);
        assertFalse(shown(R.id.includeDrawerNotes));
        Dialog d = latestDialog();
        TextView title = d.findViewById(R.id.tvNoticeTitle);
        assertEquals("慨然", title.getText().toString());
        assertTrue(((TextView) d.findViewById(R.id.tvNoticeMessage)).getText().toString().contains("感慨的样子。"));
        d.findViewById(R.id.btnNoticeNext).performClick();
        idle(300);
        assertEquals("张飞", title.getText().toString());
        d.findViewById(R.id.btnNoticePrev).performClick();
        idle(300);
        assertEquals("慨然", title.getText().toString());
    }

    private void openChapterTwo() {
        // Chapter 2 of sg stays locked until unlockBook runs, so tests that call this see its
        // locks.
        ReadingProgressManager.saveNow(ctx, "sg", 2, 0, 0);
        open();
        assertEquals(CH2, text(R.id.tvChapterTitle));
    }

    private ZoomableImageView awaitMap(String title) {
        // The overlay and title are set at once, but the image arrives later, so the wait is only
        // for the drawable.
        assertTrue(shown(R.id.overlayMapFull));
        assertEquals(title, text(R.id.tvMapFullTitle));
        ZoomableImageView map = view(R.id.ivMapFull);
        await(() -> map.getDrawable() != null);
        return map;
    }

    private static float scaleOf(ZoomableImageView map) {
        // v[0] is the matrix's x scale, which is the zoom as long as the matrix has no rotation.
        float[] v = new float[9];
        map.getImageMatrix().getValues(v);
        return v[0];
    }

    @Test
    public void aLockedChapterShowsItsLocksAndTheUnlockOpensPaymentOrTheUnlistedPrompt() {
        openChapterTwo();
        RecyclerView rv = view(R.id.recyclerViewContent);
        rv.scrollBy(0, 2000);
        idle(500);
        // The card's caption TextView's parent is the card. It is locked here, so its lock hint
        // shows.
        View card = (View) find(rv, "怒鞭督邮").getParent();
        assertEquals(View.VISIBLE, card.findViewById(R.id.tvLockHint).getVisibility());
        // Card top is in RecyclerView coordinates, which equal window coordinates here, so this
        // taps the card's centre. The tap starts PaymentActivity with the book id and FROM_READER
        // instead of opening the menu.
        tap(160, card.getTop() + card.getHeight() / 2f);
        assertFalse("the card's tap is not a menu tap", shown(R.id.layoutMenu));
        Intent pay = shadowOf(a).getNextStartedActivity();
        assertEquals(PaymentActivity.class.getName(), pay.getComponent().getClassName());
        assertEquals("sg", pay.getStringExtra("BOOK_ID"));
        assertTrue(pay.getBooleanExtra("FROM_READER", false));

        click(R.id.btnNotes);
        assertTrue(shown(R.id.layoutNotesLocked));
        assertEquals("释词未解锁", text(R.id.tvNotesLockedTitle));
        // The locked notes panel shows the price, and its unlock button also starts
        // PaymentActivity.
        assertTrue(text(R.id.tvNotesLockedBody).contains("19.90"));
        click(R.id.btnNotesUnlock);
        assertEquals(PaymentActivity.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        BookShelf.setUnlisted(Collections.singletonList("sg"));
        // Pausing and resuming makes the activity pick up the changed unlisted state, so the panel
        // title changes to the unlisted one.
        controller.pause().resume();
        idle(500);
        assertEquals("暂未上架", text(R.id.tvNotesLockedTitle));
        click(R.id.btnNotesUnlock);
        // An unlisted book starts no activity; it shows a dialog instead, which is then cancelled.
        assertNull(shadowOf(a).getNextStartedActivity());
        assertEquals("暂未上架", ((TextView) latestDialog().findViewById(R.id.tvNoticeTitle)).getText().toString());
        Dialog unlisted = latestDialog();
        assertEquals("知道了", ((TextView) unlisted.findViewById(R.id.btnNoticeNegative)).getText().toString());
        StandIn.cancel(unlisted);
        assertFalse(unlisted.isShowing());

        BookShelf.setUnlisted(Collections.emptyList());
        unlockBook();   // back from a paid purchase
        // After unlockBook, a resume clears both the notes lock panel and the card's lock hint.
        controller.pause().resume();
        idle(500);
        assertFalse(shown(R.id.layoutNotesLocked));
        assertEquals(View.GONE, card.findViewById(R.id.tvLockHint).getVisibility());
    }

    @Test
    public void theMapsPickerListsTheChaptersMapsAndOpensOne() {
        open();
        tap(160, 235);
        // The maps button appears only once the map catalog has loaded, which can take real time,
        // hence await rather than idle.
        await(() -> shown(R.id.btnOpenMaps));
        click(R.id.btnOpenMaps);
        Dialog picker = latestDialog();
        View root = picker.getWindow().getDecorView();
        assertEquals("选择地图", ((TextView) find(root, "选择地图")).getText().toString());
        assertNotNull(find(root, "幽州\n涿郡一带"));
        ((View) find(root, "全图\n东汉末年形势（示意）").getParent()).performClick();
        idle(500);
        assertFalse(picker.isShowing());
        awaitMap("全图\n东汉末年形势（示意）");
        // The first activity is destroyed before the second opening, so only one reader is in use.
        controller.pause().stop().destroy();

        openChapterTwo();   // locked: only the book's overview
        tap(160, 235);
        await(() -> shown(R.id.btnOpenMaps));
        click(R.id.btnOpenMaps);
        root = latestDialog().getWindow().getDecorView();
        // With chapter 2 locked, the picker shows the locked hint and only the overview map, and
        // picking it opens nothing.
        assertNotNull(find(root, ctx.getString(R.string.reader_map_picker_locked)));
        assertNull(find(root, "幽州\n涿郡一带"));
        // listed, but the purchase check keeps it shut: the hint promises no map
        ((View) find(root, "全图\n东汉末年形势（示意）").getParent()).performClick();
        idle(500);
        assertFalse(shown(R.id.overlayMapFull));
    }

    @Test
    public void tappingAPlaceMarkOpensItsMapOnThePlace() {
        open();
        await(() -> shown(R.id.btnOpenMaps));   // the map catalog has arrived
        float[] p = pointOf("涿郡");
        tap(p[0], p[1]);
        ZoomableImageView map = awaitMap("幽州\n涿郡一带");
        // Maps the view's centre back to a fraction of the image; only x is checked, within 0.02
        // of the place's position.
        float[] centre = map.getNormalizedPointAt(map.getWidth() / 2f, map.getHeight() / 2f);
        assertEquals(0.42f, centre[0], 0.02f);   // 涿郡 sits at (0.42, 0.31) in maps.json
    }

    @Test
    public void atTheChapterEndTheNotesShowAtlasCardsThatOpenTheMap() {
        open();
        await(() -> shown(R.id.btnOpenMaps));
        ((RecyclerView) view(R.id.recyclerViewContent)).scrollBy(0, 5000);
        idle(500);
        click(R.id.btnNotes);
        assertTrue(shown(R.id.scrollDrawerAtlas));
        ViewGroup cards = view(R.id.containerDrawerAtlas);
        assertEquals(2, cards.getChildCount());
        assertNotNull(find(cards.getChildAt(0), "幽州"));
        cards.getChildAt(0).performClick();
        idle(500);
        assertFalse(shown(R.id.includeDrawerNotes));
        awaitMap("幽州\n涿郡一带");
        // Closing the map reopens the notes drawer that the card click had closed.
        click(R.id.btnMapFullClose);
        assertFalse(shown(R.id.overlayMapFull));
        assertTrue("the notes come back", shown(R.id.includeDrawerNotes));
    }

    /** Two fingers on the full map, their distance going from one span to another. */
    private static void pinch(View map, float from, float to) {
        // Two pointers with ids 0 and 1 sit level at y 235, symmetric about x 160. The span goes
        // linearly from `from` to `to` over ten steps: pinch(map, 300, 180) starts at x 10 and 310
        // and ends at 70 and 250.
        MotionEvent.PointerProperties[] props = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        props[0].id = 0;
        props[1].id = 1;
        MotionEvent.PointerCoords[] c = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        c[0].y = c[1].y = 235;
        for (int step = 0; step <= 10; step++) {
            float half = (from + (to - from) * step / 10f) / 2f;
            c[0].x = 160 - half;
            c[1].x = 160 + half;
            // Step 0 adds the second pointer with POINTER_DOWN at index 1 after a plain DOWN for
            // the first; later steps are moves 10 ms apart. Events go to the map view directly,
            // not through the activity.
            int action = step == 0 ? MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT)
                    : MotionEvent.ACTION_MOVE;
            if (step == 0) {
                map.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, c[0].x, c[0].y, 0));
            }
            map.dispatchTouchEvent(MotionEvent.obtain(0, 10 * step + 10, action, 2, props, c, 0, 0, 1, 1, 0, 0, 0, 0));
        }
        // Lifts pointer 1 and then pointer 0, ending the gesture.
        map.dispatchTouchEvent(MotionEvent.obtain(0, 200,
                MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, props, c, 0, 0, 1, 1, 0, 0, 0, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(0, 210, MotionEvent.ACTION_UP, c[0].x, c[0].y, 0));
        idle(300);
    }

    @Test
    public void theFullMapPinchesBetweenItsLimitsAndATapClosesIt() {
        open();
        tap(160, 235);
        await(() -> shown(R.id.btnOpenMaps));
        click(R.id.btnOpenMaps);
        ((View) find(latestDialog().getWindow().getDecorView(), "幽州\n涿郡一带").getParent()).performClick();
        idle(500);
        ZoomableImageView map = awaitMap("幽州\n涿郡一带");
        float start = scaleOf(map);
        // The scale at which the image fills the view's width, used as the lower limit.
        float fitWidth = map.getWidth() / (float) map.getDrawable().getIntrinsicWidth();
        pinch(map, 300, 180);
        assertTrue(scaleOf(map) < start);
        // Three pinches in stop at the width-filling scale, and the overlay stays open because a
        // pinch does not count as a tap.
        pinch(map, 300, 180);
        pinch(map, 300, 180);
        assertTrue(scaleOf(map) < start);
        assertEquals(fitWidth, scaleOf(map), 0.01f);   // not below the width
        assertTrue(shown(R.id.overlayMapFull));   // a pinch is no tap
        // Four pinches out zoom past the width but not above the starting scale; a tap then closes
        // the overlay and clears the drawable.
        for (int i = 0; i < 4; i++) pinch(map, 180, 300);
        assertTrue(scaleOf(map) > fitWidth);
        assertTrue(scaleOf(map) <= start + 0.01f);   // the source-pixel cap keeps this small map at its start
        tap(160, 235);
        assertFalse(shown(R.id.overlayMapFull));
        assertNull(map.getDrawable());
    }

    @Test
    public void textSizeAndTypefaceApplyAtOnceAndAreSaved() {
        open();
        click(R.id.btnNotes);
        // Both choices are saved at once, and child 1 of the list (a paragraph) is 21 sp at the
        // large size.
        click(R.id.rbSizeLarge);
        click(R.id.rbSongti);
        assertEquals(ReaderSettingsManager.TextSizeLevel.LARGE, ReaderSettingsManager.getTextSize(ctx));
        assertEquals(ReaderSettingsManager.ReaderTypeface.SONGTI, ReaderSettingsManager.getTypeface(ctx));
        TextView paragraph = (TextView) ((RecyclerView) view(R.id.recyclerViewContent)).getChildAt(1);
        assertEquals(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 21,
                a.getResources().getDisplayMetrics()), paragraph.getTextSize(), 0.1f);
        // A new activity restores the saved choices into the radio buttons.
        controller.pause().stop().destroy();
        open();
        click(R.id.btnNotes);
        assertTrue(((RadioButton) view(R.id.rbSizeLarge)).isChecked());
        assertTrue(((RadioButton) view(R.id.rbSongti)).isChecked());
    }

    @Test
    public void progressIsSavedOnPauseAndRestored() {
        open();
        RecyclerView rv = view(R.id.recyclerViewContent);
        // A 150 px scroll moves past the first item, so the position saved on pause is above 0 and
        // is restored as the first visible item.
        rv.scrollBy(0, 150);
        idle(500);
        controller.pause();
        ReadingProgressManager.Progress saved = ReadingProgressManager.load(ctx, "sg");
        assertEquals(1, saved.chapterNo);
        assertTrue(saved.position > 0);
        controller.stop().destroy();
        open();
        LinearLayoutManager lm =
                (LinearLayoutManager) ((RecyclerView) view(R.id.recyclerViewContent)).getLayoutManager();
        assertEquals(saved.position, lm.findFirstVisibleItemPosition());
    }

    @Test
    public void backClosesIntroEchoDrawerSearchMapAndMenuInTurnThenLeaves() {
        controller = Robolectric.buildActivity(ReaderActivity.class,
                new Intent(ctx, ReaderActivity.class).putExtra("BOOK_ID", "sg")).create();
        a = controller.get();
        // The intro is still up after start, and back closes it before resume.
        controller.start();   // the intro is up until it runs out
        assertTrue(shown(R.id.overlayIntro));
        back(a);
        assertFalse(shown(R.id.overlayIntro));
        controller.resume().visible();
        idle(500);

        // A down at the left edge that is then cancelled, as the system back gesture does, makes
        // the next back open the catalog instead of leaving.
        send(MotionEvent.ACTION_DOWN, 2, 200);   // the system's back gesture from the left edge
        send(MotionEvent.ACTION_CANCEL, 2, 200);
        back(a);
        assertTrue(shown(R.id.includeDrawerCatalog));
        ((EditText) view(R.id.etCatalogSearch)).setText("桃园");
        idle(300);
        back(a);
        assertTrue(shown(R.id.includeDrawerCatalog));
        back(a);
        assertFalse(shown(R.id.includeDrawerCatalog));

        await(() -> shown(R.id.btnOpenMaps));   // the map catalog has arrived
        float[] p = pointOf("涿郡");
        // Back also closes a map opened from a place mark, and then the menu; only the last back
        // finishes the activity.
        tap(p[0], p[1]);
        assertTrue(shown(R.id.overlayMapFull));
        back(a);
        assertFalse(shown(R.id.overlayMapFull));

        tap(160, 235);
        assertTrue(shown(R.id.layoutMenu));
        back(a);
        assertFalse(shown(R.id.layoutMenu));
        assertFalse(a.isFinishing());
        back(a);
        assertTrue(a.isFinishing());
    }

    @Test
    public void theMenusBackLeavesTheReader() {
        open();
        tap(160, 235);
        click(R.id.btnBack);
        assertTrue(a.isFinishing());
    }

    @Test
    public void theMenusExitSavesTheProgressAndEndsTheProcess() {
        open();
        tap(160, 235);
        // The exit click is wrapped in StandIn.exitStatusOf, which must report status 0; progress
        // for chapter 1 is saved and the activity finishes.
        assertEquals(0, StandIn.exitStatusOf(() -> click(R.id.btnExit)));
        assertTrue(a.isFinishing());
        assertEquals(1, ReadingProgressManager.load(ctx, "sg").chapterNo);
    }
}
