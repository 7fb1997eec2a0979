/*
 * Reads bundled asset files as UTF-8 text, with helpers to try several paths in turn and to test
 * whether a path exists. Every method turns an IOException into null or false, so callers only
 * need to check the result.
 */
package com.example.classicnovelsreader.utils;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * 读取内置 assets 的文本。缺失或读不出时返回 null，从不抛异常。
 */
public final class AssetReader {

    private AssetReader() {
    }

    /** The whole UTF-8 text of assets/{@code assetPath}, or null when it is missing or unreadable. */
    @Nullable
    public static String readText(@NonNull Context ctx, @NonNull String assetPath) {
        try (InputStream in = ctx.getAssets().open(assetPath)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Copies the stream in 8 KB chunks until read reports end of stream.
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            // The bytes are decoded only after all of them are gathered, so a multi-byte UTF-8
            // character split across two chunks is not broken.
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }

    /** The text of the first of {@code assetPaths} that exists, or null. */
    @Nullable
    public static String readFirstExisting(@NonNull Context ctx, @NonNull String... assetPaths) {
        // Paths are tried in the given order. A path that exists but cannot be read counts as
        // missing, and the next path is tried.
        for (String path : assetPaths) {
            String text = readText(ctx, path);
            if (text != null) {
                return text;
            }
        }
        return null;
    }

    public static boolean exists(@NonNull Context ctx, @NonNull String assetPath) {
        // Opening the asset is enough to prove it exists. The stream is closed right away without
        // being read.
        try (InputStream ignored = ctx.getAssets().open(assetPath)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
