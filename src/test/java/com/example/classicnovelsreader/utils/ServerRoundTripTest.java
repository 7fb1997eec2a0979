package com.example.classicnovelsreader.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.example.classicnovelsreader.model.BookSku;
import com.example.classicnovelsreader.model.Entitlement;

import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.ReaderServer;

/** The app's ApiClient against the stand-in server (stubs/server) on a free loopback port. */
@RunWith(RobolectricTestRunner.class)
public class ServerRoundTripTest {

    private static final String PHONE = "13800138000";

    private ReaderServer server;
    private Context ctx;

    @Before
    public void setUp() throws Exception {
        server = ReaderServer.start(0, Path.of("src/main/assets"));
        ctx = RuntimeEnvironment.getApplication();
        // as the server settings dialog saves an address
        assertTrue(RemoteConfig.setServerBaseUrl(ctx, "http://127.0.0.1:" + server.port() + "/"));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void priceCheckTakesTheServersPrice() {
        assertTrue(ApiClient.refreshPricesBlocking(ctx));
        // sg-en costs 2490 in server-data.json; without the server it would cost the English fallback, 1990
        assertEquals(2490, BookSku.unitPriceCents(ManifestParser.parse(
                "{\"lang\":\"en\",\"chapters\":[{\"no\":1}]}", "sg-en")));
    }

    @Test
    public void purchaseSyncStaysUnpaidUntilPaymentIsConfirmed() throws Exception {
        ApiClient.SmsCodeResult sms = ApiClient.requestSmsCode(ctx, PHONE);
        assertTrue(ApiClient.registerWithPhone(ctx, PHONE, sms.devCode).ok);

        ApiClient.syncPurchase(ctx, "sg", 1_000L, 1990, "wechat");
        // the billing stand-in's pay-callback answers unpaid: the order exists, no entitlement
        assertTrue(entitlements().isEmpty());
        assertEquals(1, server.markPaid(PHONE, "sg"));

        List<Entitlement> after = entitlements();
        assertEquals(1, after.size());
        assertEquals("sg", after.get(0).getBookId());
        assertTrue(after.get(0).isActive());
    }

    /** The account's entitlements through the app's own call, after the work queued before it. */
    private List<Entitlement> entitlements() throws InterruptedException {
        AtomicReference<List<Entitlement>> got = new AtomicReference<>();
        ApiClient.loadEntitlementsAsync(ctx, got::set);
        CountDownLatch done = new CountDownLatch(1);
        ApiClient.runAsync(done::countDown);
        assertTrue(done.await(30, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();
        return got.get();
    }
}
