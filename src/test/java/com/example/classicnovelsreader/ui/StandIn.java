package com.example.classicnovelsreader.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.example.classicnovelsreader.R;
import com.example.classicnovelsreader.utils.ApiClient;
import com.example.classicnovelsreader.utils.RemoteConfig;

import java.nio.file.Path;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubserver.ReaderServer;

/** Test helper: the stand-in server on loopback with the app pointed at it, and waits for the app's background work. */
final class StandIn {

    final ReaderServer server;
    final Context ctx = RuntimeEnvironment.getApplication();

    StandIn() throws Exception {
        server = ReaderServer.start(0, Path.of("src/main/assets"));
        // as the server settings dialog saves an address
        assertTrue(RemoteConfig.setServerBaseUrl(ctx, "http://127.0.0.1:" + server.port() + "/"));
    }

    /** An account made through the app's own calls; signed in afterwards. */
    void signUp(String phone, String password) {
        String code = ApiClient.requestSmsCode(ctx, phone).devCode;
        assertTrue(ApiClient.registerWithPhone(ctx, phone, code, password).ok);
    }

    /** A paid order of the signed-in account: synced as the app reports a purchase, then paid by the test's own call. */
    void buy(String phone, String bookId, long paidAtMs) throws InterruptedException {
        ApiClient.syncPurchase(ctx, bookId, 1_000L, 0, "wechat");
        CountDownLatch synced = new CountDownLatch(1);
        ApiClient.runAsync(synced::countDown);
        assertTrue(synced.await(30, TimeUnit.SECONDS));
        assertEquals(1, server.markPaid(phone, bookId, paidAtMs));
    }

    /** Runs the main looper until the condition holds (background replies post back to it). */
    static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits for a shown NoticeDialog with this title and returns it. */
    static Dialog awaitNotice(Context ctx, int titleRes) {
        String title = ctx.getString(titleRes);
        await(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d != null && d.isShowing()
                    && title.contentEquals(((TextView) d.findViewById(R.id.tvNoticeTitle)).getText());
        });
        return ShadowDialog.getLatestDialog();
    }

    static String message(Dialog d) {
        return ((TextView) d.findViewById(R.id.tvNoticeMessage)).getText().toString();
    }

    static void ok(Dialog d) {
        d.findViewById(R.id.btnNoticePositive).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Presses the second button, which must be on screen. */
    static void cancel(Dialog d) {
        View negative = d.findViewById(R.id.btnNoticeNegative);
        assertEquals(View.VISIBLE, negative.getVisibility());
        negative.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs an action that calls System.exit and returns its status; the exit is stopped so the test JVM lives. */
    @SuppressWarnings("removal")
    static int exitStatusOf(Runnable action) {
        SecurityManager before = System.getSecurityManager();
        int[] status = {Integer.MIN_VALUE};
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(java.security.Permission perm) {
            }

            @Override
            public void checkExit(int code) {
                status[0] = code;
                throw new SecurityException("exit stopped by the test");
            }
        });
        try {
            action.run();
            fail("System.exit was not called");
        } catch (SecurityException expected) {
            // the exit was reached
        } finally {
            System.setSecurityManager(before);
        }
        return status[0];
    }

    void stop() {
        server.stop();
    }
}
