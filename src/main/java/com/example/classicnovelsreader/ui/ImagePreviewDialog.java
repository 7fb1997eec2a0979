/*
 * Shows a bitmap in a dialog that fills the screen with black system bars, and closes it when the
 * image is tapped. Everything happens in the one static show method, so the class is never
 * instantiated.
 */
package com.example.classicnovelsreader.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.example.classicnovelsreader.R;

/**
 * Fullscreen image preview (no title bar); tap the image to dismiss.
 */
public final class ImagePreviewDialog {

    private ImagePreviewDialog() {}

    /**
     * A null context or bitmap makes this return without creating a dialog.
     */
    public static void show(Context context, Bitmap bitmap) {
        if (context == null || bitmap == null) {
            return;
        }
        Dialog dialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_image_preview);
        ImageView imageView = dialog.findViewById(R.id.ivPreview);
        if (imageView != null) {
            imageView.setImageBitmap(bitmap);
            imageView.setOnClickListener(v -> dialog.dismiss());
        }
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            // Setting the status and navigation bar colors below only takes effect when the window
            // draws its own system bar backgrounds, which this flag turns on.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.BLACK);
            window.setNavigationBarColor(Color.BLACK);
        }
        dialog.show();
        // The full-screen size is applied again after show(), so the dialog fills the screen even
        // if its window size changes while it is being shown.
        if (window != null) {
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }
}
