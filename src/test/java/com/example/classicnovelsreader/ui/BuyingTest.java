/*
 * Drives the book-selection screen, the payment summary and the WeChat pay-detail screen under
 * Robolectric against a ReaderServer on a free local port, checking visible text, visibility and
 * the intents each screen starts. setUp points RemoteConfig at that server and blocks on the
 * bookshelf and price refreshes, so each test starts with server prices and listing state already
 * loaded. Tests reach the pay screen the way the reader does: payDetailFromReader builds
 * PaymentActivity from readerIntent, taps pay and builds the activity it started. Work on
 * ApiClient's executor is settled either by drain, which queues a marker behind it, or by waitFor,
 * which polls a condition while idling the main looper.
 */
package com.example.classicnovelsreader.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.example.classicnovelsreader.R;
import com.example.classicnovelsreader.adapter.SelectableBookAdapter;
import com.example.classicnovelsreader.model.BookManifest;
import com.example.classicnovelsreader.model.BookShelf;
import com.example.classicnovelsreader.model.BookSku;
import com.example.classicnovelsreader.utils.ApiClient;
import com.example.classicnovelsreader.utils.AssetReader;
import com.example.classicnovelsreader.utils.ManifestParser;
import com.example.classicnovelsreader.utils.PurchaseManager;
import com.example.classicnovelsreader.utils.RemoteConfig;

import java.nio.file.Path;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.ReaderServer;

/** Choosing books, the payment summary and the WeChat/Alipay pay screens, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BuyingTest {

    /**
     * Used both to sign in and to look up the order in markPaid; the masked account shown after
     * payment keeps its first three and last four digits.
     */
    private static final String PHONE = "13800138001";
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000; a year of access is checked as 365 of these.
     */
    private static final long DAY_MS = 24L * 60 * 60 * 1000;

    private ReaderServer server;
    private Context ctx;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the server take any free port, read back through server.port(); the path
        // makes it serve the same book data the app bundles.
        server = ReaderServer.start(0, Path.of("src/main/assets"));
        ctx = RuntimeEnvironment.getApplication();
        // The call must report success, or every later ApiClient request would go to a different
        // address.
        assertTrue(RemoteConfig.setServerBaseUrl(ctx, "http://127.0.0.1:" + server.port() + "/"));
        // The blocking refreshes make sure listing and prices are already in place when a screen
        // reads them during setup().
        assertTrue(ApiClient.refreshBookshelfBlocking(ctx));
        assertTrue(ApiClient.refreshPricesBlocking(ctx));
        // Also runs anything those refreshes queued on the executor or posted to the main looper.
        drain();
    }

    @After
    public void tearDown() {
        // Frees the port; each test starts its own server.
        server.stop();
    }

    // ---------- selection ----------

    @Test
    public void listsLockedBooksWithPricesAndTheUnlistedTag() {
        SelectionActivity a = Robolectric.buildActivity(SelectionActivity.class, new Intent(ctx, SelectionActivity.class)).setup().get();
        // Four listed books plus the unlisted 西游记, which is shown but cannot be chosen.
        assertEquals(5, rows(a).getAdapter().getItemCount());
        assertEquals("¥ 24.90 / 年", text(row(a, "三国演义 · 英文版"), R.id.tvBookPrice));
        assertEquals("¥ 16.90 / 年", text(row(a, "水浒传"), R.id.tvBookPrice));
        View xyj = row(a, "西游记");
        // An unlisted row shows its tag and hides both the price and the check mark.
        assertEquals(View.VISIBLE, xyj.findViewById(R.id.tvUnlistedTag).getVisibility());
        assertEquals(View.INVISIBLE, xyj.findViewById(R.id.tvBookPrice).getVisibility());
        assertEquals(View.INVISIBLE, xyj.findViewById(R.id.ivCheck).getVisibility());
        // hlm alone of the four listed books has a price rise coming
        TextView notice = a.findViewById(R.id.tvPriceNotice);
        assertEquals(View.VISIBLE, notice.getVisibility());
        // The date is matched loosely, so the test does not depend on today's date or its format.
        assertTrue(notice.getText().toString().matches("部分作品将于 .+ 起调价，点此查看详情 ›"));
    }

    @Test
    public void togglesRowsAndSelectsAll() {
        SelectionActivity a = Robolectric.buildActivity(SelectionActivity.class, new Intent(ctx, SelectionActivity.class)).setup().get();
        row(a, "三国演义").performClick();
        row(a, "西游记").performClick(); // unlisted: nothing happens
        // Only 三国演义 counts, because the tap on the unlisted row left the selection unchanged: 1
        // book, 19.90.
        assertEquals("已选 1 本，合计 ¥ 19.90", text(a, R.id.tvSummary));
        assertEquals("去支付（1 本）", text(a, R.id.btnPay));
        assertTrue(row(a, "三国演义").isSelected());
        a.findViewById(R.id.rowSelectAll).performClick();
        // Select-all takes the four listed rows only: 19.90 + 16.90 + 24.90 + 19.90 = 81.60.
        assertEquals("已选 4 本，合计 ¥ 81.60", text(a, R.id.tvSummary));
        // a provider that no longer lists 三国演义 takes it out of the selection
        SelectableBookAdapter adapter = (SelectableBookAdapter) rows(a).getAdapter();
        // Replacing the provider re-checks the current selection, so sg drops out without any tap.
        adapter.setListedProvider(id -> !"sg".equals(id) && BookShelf.isListed(id));
        // Still true: the three remaining selected books are now every listed book.
        assertTrue(adapter.isAllSelected());
        // 81.60 − 19.90 = 61.70.
        assertEquals("已选 3 本，合计 ¥ 61.70", text(a, R.id.tvSummary));
        // With everything selected, the select-all row clears the selection, leaving the empty
        // summary and a disabled pay button.
        a.findViewById(R.id.rowSelectAll).performClick();
        assertEquals("尚未选择作品", text(a, R.id.tvSummary));
        assertFalse(a.findViewById(R.id.btnPay).isEnabled());
    }

    @Test
    public void priceNoticeOpensAboutOnPrices() {
        SelectionActivity a = Robolectric.buildActivity(SelectionActivity.class, new Intent(ctx, SelectionActivity.class)).setup().get();
        a.findViewById(R.id.tvPriceNotice).performClick();
        // getNextStartedActivity hands back the recorded intents one at a time, so this is the one
        // the notice tap started.
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(AboutActivity.class.getName(), next.getComponent().getClassName());
        // A default of false makes the check fail if the extra is missing.
        assertTrue(next.getBooleanExtra("FOCUS_PRICE", false));
    }

    @Test
    public void payGoesToPaymentWithTheSelectionInOrder() {
        SelectionActivity a = Robolectric.buildActivity(SelectionActivity.class, new Intent(ctx, SelectionActivity.class)).setup().get();
        row(a, "水浒传").performClick();
        row(a, "三国演义").performClick();
        a.findViewById(R.id.btnPay).performClick();
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(PaymentActivity.class.getName(), next.getComponent().getClassName());
        // Ids arrive in tap order, shz then sg, not in list order.
        assertEquals(Arrays.asList("shz", "sg"), Arrays.asList(next.getStringArrayExtra("BOOK_IDS")));
        // The default of true makes the check fail if the extra is missing.
        assertFalse(next.getBooleanExtra("FROM_READER", true));
    }

    // ---------- payment summary and pay screens ----------

    @Test
    public void paymentSummaryAndChannelChoice() {
        // Builds the same extras the selection screen sends: an array of ids and FROM_READER
        // false.
        Intent fromSelection = new Intent(ctx, PaymentActivity.class)
                .putExtra("BOOK_IDS", new String[]{"sg", "hlm"}).putExtra("FROM_READER", false);
        PaymentActivity p = Robolectric.buildActivity(PaymentActivity.class, fromSelection).setup().get();
        // Coming from the selection screen the back label has no reading suffix, unlike the reader
        // path checked in payDetailFromReader.
        assertEquals("‹ 返回", text(p, R.id.tvBack));
        assertEquals("解锁 2 本作品", text(p, R.id.tvDetailTitle));
        assertEquals(2, ((ViewGroup) p.findViewById(R.id.itemList)).getChildCount());
        // 19.90 for sg plus 19.90 for hlm.
        assertEquals("¥ 39.80", text(p, R.id.tvPrice));
        assertTrue(text(p, R.id.tvPriceNotice).startsWith("部分作品将于 "));
        // No one is signed in during this test, so the login hint shows and the unlocked badge
        // stays hidden.
        assertEquals(View.VISIBLE, p.findViewById(R.id.tvLoginHint).getVisibility());
        assertEquals(View.GONE, p.findViewById(R.id.tvUnlockedBadge).getVisibility());
        p.findViewById(R.id.tvPriceNotice).performClick();
        Intent about = shadowOf(p).getNextStartedActivity();
        assertEquals(AboutActivity.class.getName(), about.getComponent().getClassName());
        assertTrue(about.getBooleanExtra("FOCUS_PRICE", false));

        // Picks Alipay first; without this tap the pay button leads to the WeChat screen.
        p.findViewById(R.id.rowAlipay).performClick();
        p.findViewById(R.id.btnPay).performClick();
        Intent next = shadowOf(p).getNextStartedActivity();
        assertEquals(AlipayPayDetailActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(Arrays.asList("sg", "hlm"), Arrays.asList(next.getStringArrayExtra("BOOK_IDS")));
    }

    @Test
    public void payDetailReviewsTheOrder() {
        Activity d = payDetailFromReader("shz");
        assertEquals("微信支付", text(d, R.id.tvBrand));
        assertEquals("¥ 16.90", text(d, R.id.tvAmount));
        assertEquals("共 1 本", text(d, R.id.tvItemsSummary));
        assertEquals("《水浒传》", text(((ViewGroup) d.findViewById(R.id.itemList)).getChildAt(0), R.id.tvItemName));
        assertEquals("确认微信支付", text(d, R.id.btnConfirm));

        // An id with no book data makes the screen finish during setup and name the id in a toast.
        Intent unknown = new Intent(ctx, WechatPayDetailActivity.class).putExtra("BOOK_IDS", new String[]{"nope"});
        assertTrue(Robolectric.buildActivity(WechatPayDetailActivity.class, unknown).setup().get().isFinishing());
        assertEquals("找不到书籍数据（nope）", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void payingAsksToSignInThenChecksListingAndPrice() throws Exception {
        // No sign-in yet, so confirming only raises the sign-in prompt.
        Activity d = payDetailFromReader("sg");
        d.findViewById(R.id.btnConfirm).performClick();
        assertEquals("请先登录", dialogText(R.id.tvNoticeTitle));
        assertEquals("稍后", dialogText(R.id.btnNoticeNegative));
        // Cancelling the prompt closes it and no unlock is applied.
        StandIn.cancel(ShadowDialog.getLatestDialog());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(PurchaseManager.isUnlocked(ctx, manifest("sg")));

        signIn();
        // With the local unlisted set cleared, xyj looks sellable on this device, so the refusal
        // must come from the server's check when paying.
        BookShelf.setUnlisted(Collections.emptySet()); // listed when the reader opened it; the stand-in says unsellable
        Activity unlisted = payDetailFromReader("xyj");
        unlisted.findViewById(R.id.btnConfirm).performClick();
        // Polls, because the refusal comes back through ApiClient's executor.
        waitFor(() -> unlisted.findViewById(R.id.tvFailureText).getVisibility() == View.VISIBLE);
        assertEquals("所选作品已下架，暂时无法购买", text(unlisted, R.id.tvFailureText));
        // After a failure the confirm button becomes a retry button.
        assertEquals("重新支付", text(unlisted, R.id.btnConfirm));

        Activity changed = payDetailFromReader("sg");
        // Settles work queued while the screen opened before the local price is changed below.
        drain();
        // 1500 shows as ¥ 15.00 while the server still asks 19.90, so confirming raises the
        // price-change dialog and nothing is unlocked.
        BookSku.setProductPrices(Map.of("sg", 1500)); // the screen now shows 15.00; the stand-in says 19.90
        changed.findViewById(R.id.btnConfirm).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != null && "价格有变动".equals(dialogText(R.id.tvNoticeTitle)));
        assertEquals("价格已由 ¥ 15.00 调整为 ¥ 19.90，请确认后再支付。", dialogText(R.id.tvNoticeMessage));
        assertFalse(PurchaseManager.isUnlocked(ctx, manifest("sg")));
    }

    @Test
    public void paidBookStacksAYearAndTheOrderReachesTheStandIn() throws Exception {
        signIn();
        // Existing access with 100 days left, set straight into PurchaseManager.
        long left = System.currentTimeMillis() + 100 * DAY_MS;
        PurchaseManager.applyFromServer(ctx, manifest("sg"), left);
        Activity d = payDetailFromReader("sg");
        d.findViewById(R.id.btnConfirm).performClick();
        // The in-progress label shows the order was accepted and payment has begun.
        waitFor(() -> "微信支付中…".equals(text(d, R.id.btnConfirm)));
        // Advances the main looper's clock by 900 ms, running delayed posts up to that point,
        // after which the success view is expected.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));

        // Access stacks on the old expiry instead of restarting from now: now + 100 days becomes
        // now + 465 days.
        assertEquals(left + 365 * DAY_MS, PurchaseManager.getExpiresAt(ctx, manifest("sg")));
        assertEquals(View.VISIBLE, d.findViewById(R.id.scrollSuccess).getVisibility());
        assertEquals("有效期至 " + PurchaseManager.formatExpiresAt(left + 365 * DAY_MS), text(d, R.id.tvSuccessExpires));
        assertEquals("138****8001", text(d, R.id.tvSuccessAccount));
        // the billing stand-in keeps the order unpaid; only the test's own call marks it paid
        drain();
        // One matching order means exactly one order was created for this phone and book.
        assertEquals(1, server.markPaid(PHONE, "sg"));
    }

    @Test
    public void afterPaymentBothScreensClose() throws Exception {
        signIn();
        // hlm through the reader path while signed in.
        PaymentActivity p = Robolectric.buildActivity(PaymentActivity.class, readerIntent("hlm")).setup().get();
        p.findViewById(R.id.btnPay).performClick();
        Intent toDetail = shadowOf(p).getNextStartedActivity();
        // The detail screen is built from the very intent PaymentActivity started, so its extras
        // are the ones that screen passed on.
        WechatPayDetailActivity d = Robolectric.buildActivity(WechatPayDetailActivity.class, toDetail).setup().get();
        d.findViewById(R.id.btnConfirm).performClick();
        waitFor(() -> "微信支付中…".equals(text(d, R.id.btnConfirm)));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
        // Signed in, so the success view hides its sign-in box.
        assertEquals(View.GONE, d.findViewById(R.id.boxSuccessLogin).getVisibility());
        assertEquals("完成", text(d, R.id.btnConfirm));

        // A second tap on the done button finishes the screen with RESULT_OK.
        d.findViewById(R.id.btnConfirm).performClick();
        assertTrue(d.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(d).getResultCode());
        // Activities built separately by Robolectric are not linked, so the result is handed to
        // PaymentActivity by hand; on RESULT_OK it closes and toasts.
        shadowOf(p).receiveResult(toDetail, Activity.RESULT_OK, null);
        assertTrue(p.isFinishing());
        assertEquals("支付成功，已解锁", ShadowToast.getTextOfLatestToast());
    }

    // ---------- helpers ----------

    /** The reader's unlock intent, then PaymentActivity's pay button (WeChat is the default channel). */
    private Activity payDetailFromReader(String bookId) {
        PaymentActivity p = Robolectric.buildActivity(PaymentActivity.class, readerIntent(bookId)).setup().get();
        // The reader-origin back label shows FROM_READER was read.
        assertEquals("‹ 返回阅读", text(p, R.id.tvBack));
        p.findViewById(R.id.btnPay).performClick();
        return Robolectric.buildActivity(WechatPayDetailActivity.class, shadowOf(p).getNextStartedActivity()).setup().get();
    }

    private Intent readerIntent(String bookId) {
        // The reader sends a single BOOK_ID string, not the BOOK_IDS array the selection screen
        // sends.
        return new Intent(ctx, PaymentActivity.class).putExtra("BOOK_ID", bookId).putExtra("FROM_READER", true);
    }

    private void signIn() {
        ApiClient.SmsCodeResult sms = ApiClient.requestSmsCode(ctx, PHONE);
        // The code comes back from the server in devCode, so registration completes without a real
        // message.
        assertTrue(ApiClient.registerWithPhone(ctx, PHONE, sms.devCode).ok);
    }

    private BookManifest manifest(String bookId) {
        // Reads the bundled manifest the unlock is stored against, so checks use the same
        // BookManifest the screens use.
        return ManifestParser.parse(AssetReader.readText(ctx, "data/" + bookId + "/manifest.json"), bookId);
    }

    private static RecyclerView rows(Activity a) {
        // Without a window the list has no size and creates no rows; an exact 320 × 2000 measure
        // and layout creates child views for rows that fit, which covers all five.
        RecyclerView rv = a.findViewById(R.id.rvBooks);
        rv.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 320, 2000);
        return rv;
    }

    private static View row(Activity a, String bookName) {
        RecyclerView rv = rows(a);
        // Only laid-out children are searched, matched on their name text.
        for (int i = 0; i < rv.getChildCount(); i++) {
            if (bookName.equals(text(rv.getChildAt(i), R.id.tvBookName))) return rv.getChildAt(i);
        }
        // Fails the test when no row has that exact name.
        throw new AssertionError("no row " + bookName);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static String dialogText(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Fails with a clear assertion instead of a NullPointerException when no dialog has been
        // shown.
        assertNotNull(dialog);
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** Waits for the work queued on ApiClient's executor, then runs the main looper. */
    private static void drain() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        ApiClient.runAsync(done::countDown);
        // Gives up after 30 seconds rather than hanging the run.
        assertTrue(done.await(30, TimeUnit.SECONDS));
        // Runs what the finished tasks posted back to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Gives up 15 seconds from now with a "timed out" failure.
        long end = System.currentTimeMillis() + 15_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            // The short sleep gives background threads time to run between looper idles.
            Thread.sleep(20);
        }
    }
}
