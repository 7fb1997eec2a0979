package com.example.classicnovelsreader.utils;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;

// A plain Application: App.onCreate would sync with the default (remote) server.
@RunWith(RobolectricTestRunner.class)
public class IllustrationCatalogTest {

    private final Application ctx = RuntimeEnvironment.getApplication();

    /** What the callback got on the main thread: the JSON text, or "" for null. */
    private String load() throws InterruptedException {
        AtomicReference<String> got = new AtomicReference<>();
        IllustrationCatalog.loadAsync(ctx, "sg", json -> got.set(json == null ? "" : json));
        for (int i = 0; i < 400 && got.get() == null; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return got.get();
    }

    @Test
    public void loadsTheServersFileAndRemembersTheHostElseGivesNull() throws Exception {
        String json = "{\"byChapter\":{\"1\":[{\"file\":\"001/02.png\"}]}}";
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/data/sg/illustrations.json", ex -> {
            byte[] body = json.getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try {
            String host = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
            RemoteConfig.setServerBaseUrl(ctx, host);
            assertEquals(json, load());
            assertEquals(host, RemoteConfig.rememberedHost(ctx));
        } finally {
            server.stop(0);
        }
        RemoteConfig.setServerBaseUrl(ctx, "http://127.0.0.1:1/");
        assertEquals("", load());
    }
}
