/*
 * Fetches a book's illustration list from the configured servers without blocking the main thread.
 * loadAsync queues a task on a shared background thread. The task walks RemoteConfig.candidates in
 * order and builds each URL with urlFor. It stops at the first fetch that yields JSON-looking text
 * and saves that host with rememberHost. It then posts the result, possibly null, to the main
 * thread.
 */
package com.example.classicnovelsreader.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 从服务器取一本书最新的 illustrations.json（候选源逐个尝试，命中即记住该源），
 * 在主线程交回 JSON 文本；取不到交回 null。
 */
public final class IllustrationCatalog {

    private static final String FILE = "illustrations.json";
    private static final int CONNECT_TIMEOUT_MS = 4000;
    private static final int READ_TIMEOUT_MS = 8000;

    /**
     * One worker thread serves all requests, so loads run one at a time in the order they were
     * submitted.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    public interface Callback {
        void onLoaded(@Nullable String json);
    }

    private IllustrationCatalog() {
    }

    public static void loadAsync(@NonNull Context ctx, @NonNull String bookId, @NonNull Callback callback) {
        // The background task keeps only the application context, not the caller's context, while
        // it is queued or running.
        final Context app = ctx.getApplicationContext();
        EXECUTOR.execute(() -> {
            String json = null;
            for (String host : RemoteConfig.candidates(app)) {
                String url = RemoteConfig.urlFor(host, bookId, FILE);
                json = url == null ? null : fetch(url);
                if (json != null) {
                    RemoteConfig.rememberHost(app, host);
                    break;
                }
            }
            final String result = json;
            // The callback always runs on the main thread, including when every host failed.
            MAIN.post(() -> callback.onLoaded(result));
        });
    }

    /** The trimmed body of a 200 answer that looks like JSON, else null. */
    @Nullable
    private static String fetch(@NonNull String url) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
            conn.setReadTimeout(READ_TIMEOUT_MS);
            // Any status other than 200 counts as a failure for this host, and the loop moves on
            // to the next candidate.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) return null;
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            try (InputStream in = conn.getInputStream()) {
                byte[] chunk = new byte[8192];
                int len;
                while ((len = in.read(chunk)) != -1) buf.write(chunk, 0, len);
            }
            String body = new String(buf.toByteArray(), StandardCharsets.UTF_8).trim();
            // This is only a light check that the trimmed body begins with { or [. A text page
            // served with 200 is rejected here, but the JSON itself is not validated.
            return body.startsWith("{") || body.startsWith("[") ? body : null;
        } catch (IOException e) {
            return null;
        } finally {
            // The connection is released on every path, including the early return and errors.
            if (conn != null) conn.disconnect();
        }
    }
}
