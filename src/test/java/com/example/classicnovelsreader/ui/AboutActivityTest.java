/*
 * Drives AboutActivity against a ReaderServer on loopback. Before each test a server starts on the
 * real assets and RemoteConfig points at its port. A test may stop it, or start a new one on a
 * temporary asset tree, to check what is shown offline and what is kept. open() runs the lifecycle
 * and flushes the main looper. waitFor() polls while idling the looper, for results that arrive
 * from background threads. texts() flattens every TextView under a container into lines joined by
 * newlines, so assertions compare against visible text in view order.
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
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.example.classicnovelsreader.R;
import com.example.classicnovelsreader.model.BookSku;
import com.example.classicnovelsreader.utils.ApiClient;
import com.example.classicnovelsreader.utils.RemoteConfig;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.ReaderServer;

/** The About screen against the stand-in server on loopback. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AboutActivityTest {

    /**
     * Holds the replacement asset tree for the manual test; JUnit deletes it after each test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * startServer replaces this field, and tearDown stops whichever instance it holds last.
     */
    private ReaderServer server;
    private Context ctx;

    @Before
    public void setUp() throws Exception {
        ctx = RuntimeEnvironment.getApplication();
        startServer(Path.of("src/main/assets"));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void startServer(Path assets) throws Exception {
        server = ReaderServer.start(0, assets);
        // The saved URL takes the port the running server reports. The boolean result is asserted,
        // so a rejected URL fails before any test body runs.
        assertTrue(RemoteConfig.setServerBaseUrl(ctx, "http://127.0.0.1:" + server.port() + "/"));
    }

    @Test
    public void opensOnTheTabItsCallerAsksFor() {
        // MainActivity's About button
        AboutActivity plain = open(new Intent(ctx, AboutActivity.class));
        // assertShown requires this page to be visible and the other three pages to be gone.
        assertShown(plain, R.id.scrollGuide);
        assertEquals(View.GONE, plain.findViewById(R.id.feedbackComposer).getVisibility());

        // SelectionActivity's price notice: the notice tab, the price list first
        AboutActivity price = open(new Intent(ctx, AboutActivity.class).putExtra("FOCUS_PRICE", true));
        assertShown(price, R.id.scrollNotice);
        // split keeps only the first flattened line of the notice page, which must be the price
        // intro, ahead of any announcement.
        assertEquals(ctx.getString(R.string.about_price_intro), texts(price.findViewById(R.id.noticeContainer)).split("\n")[0]);

        // UnlistedPrompt's feedback button
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        // openFeedback only starts an activity from the caller. The shadow records that intent,
        // and open() then builds the screen from it.
        AboutActivity.openFeedback(caller);
        AboutActivity feedback = open(shadowOf(caller).getNextStartedActivity());
        assertShown(feedback, R.id.scrollFeedback);
        assertEquals(View.VISIBLE, feedback.findViewById(R.id.feedbackComposer).getVisibility());

        // tabs switch the page
        feedback.findViewById(R.id.tabCopyright).performClick();
        assertShown(feedback, R.id.scrollCopyright);
        feedback.findViewById(R.id.tvBack).performClick();
        // Back finishes the screen, whichever tab is showing.
        assertTrue(feedback.isFinishing());
    }

    @Test
    public void guideAndCopyrightComeFromTheServersManualAndStayOffline() throws Exception {
        // offline at first: the bundled manual
        server.stop();
        AboutActivity bundled = open(new Intent(ctx, AboutActivity.class));
        // With no server, the status reports the bundled manual's version and date through the
        // offline string.
        assertEquals(ctx.getString(R.string.about_status_offline, "v1 · 2024-01-01"),
                ((TextView) bundled.findViewById(R.id.tvStatus)).getText().toString());
        assertTrue(texts(bundled.findViewById(R.id.guideContainer)).startsWith("使用说明\n阅读\n"));

        // The replacement tree holds a manual at version 3. Its first section is grouped as guide
        // and has a text block and an image block; its second section has no group.
        Path assets = tmp.newFolder("assets").toPath();
        Files.createDirectories(assets.resolve("manual/img"));
        Files.writeString(assets.resolve("manual/manual.json"), "{\"version\":\"3\",\"updatedAt\":\"2025-05-01\",\"sections\":["
                + "{\"title\":\"怎样阅读\",\"group\":\"guide\",\"blocks\":[{\"type\":\"text\",\"text\":\"点屏幕中部打开菜单。\"},"
                + "{\"type\":\"image\",\"src\":\"manual/img/menu.png\",\"caption\":\"菜单\"}]},"
                + "{\"title\":\"版权声明\",\"blocks\":[{\"type\":\"text\",\"text\":\"原著已进入公有领域。\"}]}]}");
        // The image block's src names this file, so the screen can fetch and decode a real PNG.
        Files.write(assets.resolve("manual/img/menu.png"), png());
        // The server now runs on the new tree, and the saved base URL moves to its port.
        startServer(assets);

        AboutActivity a = open(new Intent(ctx, AboutActivity.class));
        TextView status = a.findViewById(R.id.tvStatus);
        // The status changes to the online text only after the asynchronous fetch has finished.
        waitFor(() -> status.getText().toString().equals(ctx.getString(R.string.about_status_online, "v3 · 2025-05-01")));
        LinearLayout guide = a.findViewById(R.id.guideContainer);
        // Title, text and image caption must appear as consecutive lines on the guide page.
        assertTrue(texts(guide).contains("怎样阅读\n点屏幕中部打开菜单。\n菜单"));
        assertFalse(texts(guide).contains("公有领域"));
        assertTrue(texts(a.findViewById(R.id.copyrightContainer)).contains("版权声明\n原著已进入公有领域。"));
        // The lookup returns the first view with this id under the guide page, which here is the
        // one image block.
        ImageView image = guide.findViewById(R.id.ivBlockImage);
        waitFor(() -> image.getDrawable() != null);

        // offline, the copy saved from the server is shown
        server.stop();
        // The status now reports v3, not the bundled version, so the manual fetched above must
        // have been saved and used offline.
        AboutActivity again = open(new Intent(ctx, AboutActivity.class));
        assertEquals(ctx.getString(R.string.about_status_offline, "v3 · 2025-05-01"),
                ((TextView) again.findViewById(R.id.tvStatus)).getText().toString());
        assertTrue(texts(again.findViewById(R.id.guideContainer)).contains("点屏幕中部打开菜单。"));
    }

    @Test
    public void announcementsShowPinnedFirstMarkUnseenAndKeepTheListOffline() {
        AboutActivity a = open(new Intent(ctx, AboutActivity.class));
        LinearLayout notices = a.findViewById(R.id.noticeContainer);
        waitFor(() -> texts(notices).contains("欢迎使用"));
        String shown = texts(notices);
        // The pinned notice must come before the other one in the flattened list.
        assertTrue(shown.indexOf("欢迎使用") < shown.indexOf("红楼梦即将调价"));
        assertFalse(shown.contains("未来公告"));
        // Two getParent steps climb from the first title to its whole notice row, so the pinned
        // badge and the time are read from that row.
        View first = (View) notices.findViewById(R.id.tvNoticeTitle).getParent().getParent();
        assertEquals(View.VISIBLE, first.findViewById(R.id.tvNoticePinned).getVisibility());
        assertEquals("2024-01-01", ((TextView) first.findViewById(R.id.tvNoticeTime)).getText().toString());

        // unseen announcements light the dot until the tab is opened, also on the next visit
        View dot = a.findViewById(R.id.dotNotice);
        assertEquals(View.VISIBLE, dot.getVisibility());
        a.findViewById(R.id.tabNotice).performClick();
        assertEquals(View.GONE, dot.getVisibility());
        // A new activity instance must read the seen state stored by the previous one, so the dot
        // stays off.
        AboutActivity again = open(new Intent(ctx, AboutActivity.class));
        waitFor(() -> texts(again.findViewById(R.id.noticeContainer)).contains("欢迎使用"));
        assertEquals(View.GONE, again.findViewById(R.id.dotNotice).getVisibility());

        // a failed refresh says so and keeps the last list
        server.stop();
        // With the server down, a refresh must add the failure text and keep the items already
        // shown.
        again.findViewById(R.id.tvRefresh).performClick();
        String failed = ctx.getString(R.string.about_notice_load_failed);
        waitFor(() -> texts(again.findViewById(R.id.noticeContainer)).contains(failed));
        assertTrue(texts(again.findViewById(R.id.noticeContainer)).contains("欢迎使用"));
    }

    @Test
    public void priceListSyncsOnResumeAndShowsEachBooksPriceAndComingChange() {
        // the shelf as the app synced it; prices stale until the screen syncs them (server-data.json)
        assertTrue(ApiClient.refreshBookshelfBlocking(ctx));
        // This sets a stale price for shz. On resume the screen must replace it with the server's
        // price, shown as ¥ 16.90.
        BookSku.setProductPrices(Map.of("shz", 1000));
        AboutActivity a = open(new Intent(ctx, AboutActivity.class).putExtra("FOCUS_PRICE", true));
        String current = ctx.getString(R.string.about_price_current, "水浒传", "¥ 16.90");
        waitFor(() -> texts(a.findViewById(R.id.noticeContainer)).contains(current));
        String prices = texts(a.findViewById(R.id.noticeContainer));
        // The newlines on both sides make this a match on a whole line.
        assertTrue(prices.contains("\n" + current + "\n"));
        assertTrue(prices.contains("\n红楼梦：¥ 19.90，"));
        // The rise label and the coming price must end the same line.
        assertTrue(prices.contains(ctx.getString(R.string.about_price_up) + "至 ¥ 24.90\n"));
        assertTrue(prices.contains("\n" + ctx.getString(R.string.about_price_unlisted, "西游记") + "\n"));
        assertFalse(prices.contains(ctx.getString(R.string.about_price_none)));

        // a price change while the screen is shown redraws the list
        BookSku.setProductPrices(Map.of("shz", 1200));
        waitFor(() -> texts(a.findViewById(R.id.noticeContainer)).contains(
                ctx.getString(R.string.about_price_current, "水浒传", "¥ 12.00")));
    }

    @Test
    public void anAdminsReplyShowsAsItsBubbleWithTheDotUntilTheTabIsOpened() {
        String phone = "13800138009";
        // This registers through the SMS code the server returns in devCode, so the feedback
        // belongs to a signed-in account.
        assertTrue(ApiClient.registerWithPhone(ctx, phone, ApiClient.requestSmsCode(ctx, phone).devCode, "abc123").ok);
        AboutActivity asked = open(new Intent(ctx, AboutActivity.class));
        asked.findViewById(R.id.tabFeedback).performClick();
        ((TextView) asked.findViewById(R.id.etFeedback)).setText("第三回在哪里？");
        asked.findViewById(R.id.btnFeedbackSend).performClick();
        waitFor(() -> texts(asked.findViewById(R.id.feedbackContainer)).contains("第三回在哪里？"));
        // An admin reply is added on the server for that account, after the question has arrived.
        server.replyAsAdmin(phone, "在目录第二页。");

        AboutActivity a = open(new Intent(ctx, AboutActivity.class));
        LinearLayout thread = a.findViewById(R.id.feedbackContainer);
        View dot = a.findViewById(R.id.dotFeedback);
        // A fresh visit loads the thread asynchronously, and the unread reply turns the dot on.
        waitFor(() -> dot.getVisibility() == View.VISIBLE);
        // The sign-in notice stays hidden because the user is signed in.
        assertEquals(View.GONE, a.findViewById(R.id.lnFeedbackAnonNotice).getVisibility());
        // Child 0 is the question and child 1 the reply that follows it.
        View reply = thread.getChildAt(1);
        assertEquals("在目录第二页。", ((TextView) reply.findViewById(R.id.tvBubbleText)).getText().toString());
        // START gravity puts the reply bubble on the leading side of the thread.
        assertEquals(android.view.Gravity.START, ((LinearLayout.LayoutParams) reply.getLayoutParams()).gravity);
        // Once a reply exists, the waiting-for-reply line is no longer shown.
        assertFalse(texts(thread).contains(ctx.getString(R.string.about_feedback_waiting_reply)));

        // opening the tab marks the reply read on the server: the next visit has no dot
        a.findViewById(R.id.tabFeedback).performClick();
        assertEquals(View.GONE, dot.getVisibility());
        AboutActivity again = open(new Intent(ctx, AboutActivity.class));
        waitFor(() -> texts(again.findViewById(R.id.feedbackContainer)).contains("在目录第二页。"));
        assertEquals(View.GONE, again.findViewById(R.id.dotFeedback).getVisibility());
    }

    @Test
    public void feedbackThreadWhenSignedOutAndOffline() {
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        AboutActivity.openFeedback(caller);
        AboutActivity a = open(shadowOf(caller).getNextStartedActivity());
        LinearLayout thread = a.findViewById(R.id.feedbackContainer);
        // Signed out with nothing sent, the thread shows only the empty-thread text.
        waitFor(() -> texts(thread).equals(ctx.getString(R.string.about_feedback_empty)));
        assertEquals(View.VISIBLE, a.findViewById(R.id.lnFeedbackAnonNotice).getVisibility());
        a.findViewById(R.id.btnFeedbackSignIn).performClick();
        // The sign-in button must start RegisterActivity.
        assertEquals(RegisterActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        server.stop();
        a.findViewById(R.id.tvRefresh).performClick();
        // The failure text carries the client's connection error message.
        waitFor(() -> texts(thread).equals(ctx.getString(R.string.about_feedback_load_failed, "连不上服务器，请检查网络")));
    }

    @Test
    public void sendFeedbackTextAndImageWithEachErrorShown() throws Exception {
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        AboutActivity.openFeedback(caller);
        AboutActivity a = open(shadowOf(caller).getNextStartedActivity());
        LinearLayout thread = a.findViewById(R.id.feedbackContainer);
        TextView input = a.findViewById(R.id.etFeedback);
        View send = a.findViewById(R.id.btnFeedbackSend);

        // Empty input only shows a toast, and nothing is sent.
        send.performClick();
        assertEquals(ctx.getString(R.string.about_feedback_empty_content), ShadowToast.getTextOfLatestToast());
        // 501 characters is one more than the 500 that the error message names as the limit.
        input.setText("字".repeat(501));
        send.performClick();
        assertEquals(ctx.getString(R.string.about_feedback_too_long, 500), ShadowToast.getTextOfLatestToast());

        // Surrounding spaces are trimmed in the thread. The input is cleared only after the send
        // succeeds.
        input.setText("  目录里找不到第三回。 ");
        send.performClick();
        waitFor(() -> texts(thread).contains("目录里找不到第三回。"));
        assertTrue(texts(thread).endsWith(ctx.getString(R.string.about_feedback_waiting_reply)));
        assertEquals("", input.getText().toString());

        // This is one byte over 5 MiB and is refused by size alone, as all its bytes are zero.
        pick(a, new byte[5 * 1024 * 1024 + 1]);
        assertEquals(ctx.getString(R.string.about_feedback_image_too_large), ShadowToast.getTextOfLatestToast());
        // Bytes that do not decode as an image are refused, and no preview appears.
        pick(a, "not a picture".getBytes());
        assertEquals(ctx.getString(R.string.about_feedback_image_pick_failed), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, a.findViewById(R.id.lnFeedbackImagePreview).getVisibility());

        pick(a, png());
        assertEquals(View.VISIBLE, a.findViewById(R.id.lnFeedbackImagePreview).getVisibility());
        send.performClick();
        // After the image is sent the thread has three children, and the second one holds the
        // image bubble.
        waitFor(() -> thread.getChildCount() == 3);
        assertEquals(View.GONE, a.findViewById(R.id.lnFeedbackImagePreview).getVisibility());
        ImageView bubbleImage = (ImageView) ((ViewGroup) thread.getChildAt(1)).getChildAt(0);
        assertEquals(View.VISIBLE, bubbleImage.getVisibility());

        // offline: the upload and a text message each say what failed
        server.stop();
        pick(a, png());
        send.performClick();
        // The send button is off while a request runs, so waiting until it is on again means the
        // attempt has finished.
        waitFor(() -> send.isEnabled());
        assertEquals(ctx.getString(R.string.about_feedback_image_failed, "连不上服务器，请检查网络"), ShadowToast.getTextOfLatestToast());
        // Removing the picked image makes the next send text only, so its own error can be
        // checked.
        a.findViewById(R.id.btnFeedbackImageRemove).performClick();
        input.setText("还在吗");
        send.performClick();
        waitFor(() -> send.isEnabled());
        assertEquals("连不上服务器，请检查网络", ShadowToast.getTextOfLatestToast());
        // After a failed send the text stays in the input, so it can be sent again.
        assertEquals("还在吗", input.getText().toString());
    }

    @Test
    public void feedbackImageOpensFullScreen() throws Exception {
        AboutActivity a = open(new Intent(ctx, AboutActivity.class));
        a.findViewById(R.id.tabFeedback).performClick();
        pick(a, png());
        a.findViewById(R.id.btnFeedbackSend).performClick();
        LinearLayout thread = a.findViewById(R.id.feedbackContainer);
        // This waits until the image bubble exists and its picture has loaded, since clicking
        // earlier would have nothing to preview.
        waitFor(() -> thread.findViewById(R.id.tvBubbleImage) != null
                && ((ImageView) thread.findViewById(R.id.tvBubbleImage)).getDrawable() != null);

        thread.findViewById(R.id.tvBubbleImage).performClick();
        Dialog preview = ShadowDialog.getLatestDialog();
        assertTrue(preview.isShowing());
        ImageView full = preview.findViewById(R.id.ivPreview);
        // The preview shows the full picture from png(), which is 40 px wide.
        assertEquals(40, ((android.graphics.drawable.BitmapDrawable) full.getDrawable()).getBitmap().getWidth());
        // A tap on the full-screen picture closes the dialog.
        full.performClick();
        assertFalse(preview.isShowing());
    }

    // ---------- helpers ----------

    private static AboutActivity open(Intent intent) {
        // The intent is null when the caller started no activity, and then the test fails here.
        assertNotNull(intent);
        // setup() runs create through resume. Idling then runs what was posted on the main looper,
        // but not results still pending on other threads, which need waitFor.
        ActivityController<AboutActivity> c = Robolectric.buildActivity(AboutActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return c.get();
    }

    private static void assertShown(Activity a, int scrollId) {
        // All four pages are checked, so a page left visible by mistake also fails.
        for (int id : new int[]{R.id.scrollGuide, R.id.scrollCopyright, R.id.scrollNotice, R.id.scrollFeedback}) {
            assertEquals(id == scrollId ? View.VISIBLE : View.GONE, a.findViewById(id).getVisibility());
        }
    }

    /** The picker's answer, as the system's ACTION_GET_CONTENT activity gives it. */
    private void pick(AboutActivity a, byte[] bytes) {
        a.findViewById(R.id.btnFeedbackImage).performClick();
        // This is the intent the image button started for a result, which the picker's answer must
        // be delivered against.
        Intent request = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, request.getAction());
        // nanoTime gives each pick its own URI, so a stream already read by an earlier pick is
        // never handed out again.
        Uri uri = Uri.parse("content://media/picked/" + System.nanoTime());
        shadowOf(ctx.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(bytes));
        // The result is delivered as the picker would deliver it, and idling then runs the
        // screen's handling of it.
        shadowOf(a).receiveResult(request, Activity.RESULT_OK, new Intent().setData(uri));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static byte[] png() {
        // A 40 x 30 picture in one solid colour, stored as lossless PNG; the preview test checks
        // its width of 40.
        Bitmap bmp = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(0xFF3366AA);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** Every TextView's text under a view, one a line. */
    private static String texts(View v) {
        // EditText and Button extend TextView, so input text and button labels are included too.
        if (v instanceof TextView) {
            return ((TextView) v).getText().toString();
        }
        StringBuilder sb = new StringBuilder();
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                String t = texts(g.getChildAt(i));
                // Empty strings are skipped so they add no blank lines. Visibility is not checked,
                // so text in GONE views still counts.
                if (!t.isEmpty()) {
                    sb.append(sb.length() == 0 ? "" : "\n").append(t);
                }
            }
        }
        return sb.toString();
    }

    private static void waitFor(BooleanSupplier condition) {
        // Each condition gets a 20 second deadline.
        long end = System.currentTimeMillis() + 20_000;
        while (true) {
            // Idling before each check runs whatever background threads have posted to the main
            // looper since the last round.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // After the deadline the assertion fails with "timed out" and the loop stops.
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                // The short sleep gives background threads time to finish network work between
                // rounds.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
