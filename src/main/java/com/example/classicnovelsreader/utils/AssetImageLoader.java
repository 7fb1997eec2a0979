/*
 * Decodes an image that ships in the app's assets in two passes. The first pass reads only the
 * dimensions. The second decodes the pixels, subsampled by the factor that
 * IllustrationLoader.calculateInSampleSize derives from those dimensions and the target width.
 */
package com.example.classicnovelsreader.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.IOException;
import java.io.InputStream;

/**
 * 解码内置 assets 里的图片，按目标宽度采样（与 IllustrationLoader 的磁盘缓存解码相同）。
 */
public final class AssetImageLoader {

    private AssetImageLoader() {
    }

    /** The decoded asset, or null when it is missing or not an image; targetWidthPx <= 0 means no sampling. */
    @Nullable
    public static Bitmap decode(@NonNull Context ctx, @NonNull String assetPath, int targetWidthPx) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        // A bounds-only pass reads the image header into outWidth and outHeight without allocating
        // any pixels.
        bounds.inJustDecodeBounds = true;
        try (InputStream in = ctx.getAssets().open(assetPath)) {
            BitmapFactory.decodeStream(in, null, bounds);
        } catch (IOException e) {
            return null;
        }
        // An asset that opens but is not a decodable image leaves the bounds at or below 0, so the
        // method returns null here instead of trying a full decode.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            return null;
        }
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inSampleSize = IllustrationLoader.calculateInSampleSize(bounds, targetWidthPx);
        // RGB_565 uses two bytes per pixel instead of four and has no alpha channel, so memory is
        // halved and transparent areas lose their transparency.
        opts.inPreferredConfig = Bitmap.Config.RGB_565;
        // The first stream was consumed by the bounds pass, so the asset is opened again for the
        // real decode.
        try (InputStream in = ctx.getAssets().open(assetPath)) {
            return BitmapFactory.decodeStream(in, null, opts);
        } catch (IOException e) {
            return null;
        }
    }
}
