/*
 * Builds a scrollable AlertDialog in code with one row per map: a thumbnail loaded through
 * IllustrationLoader next to the title and optional legend. Sizes come from dp values scaled by
 * the display density. Tapping a row closes the dialog before handing the artwork to the callback.
 * When the book is locked, a hint sits on top and only MapOverview entries get rows.
 */
package com.example.classicnovelsreader.ui;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.example.classicnovelsreader.R;
import com.example.classicnovelsreader.model.MapArtwork;
import com.example.classicnovelsreader.model.MapOverview;
import com.example.classicnovelsreader.utils.IllustrationLoader;

import java.util.List;

/**
 * 地图选择弹窗：列出本书地图（缩略图 + 标题），选中后回调。未解锁时只列全书总图。
 */
public final class MapPickerDialog {

    /**
     * Thumbnail edge in dp; show converts it to pixels with the display density.
     */
    private static final int THUMB_DP = 72;

    public interface Callback {
        void onPicked(MapArtwork artwork);
    }

    private MapPickerDialog() {
    }

    public static void show(Activity activity, List<MapArtwork> maps, String bookId,
                            boolean unlocked, Callback callback) {
        // A null or finishing activity, or a null list, shows nothing and never calls the
        // callback.
        if (activity == null || activity.isFinishing() || maps == null) {
            return;
        }
        // Example: at density 2.0, pad is 24 px and each thumbnail is 144 px square.
        float density = activity.getResources().getDisplayMetrics().density;
        int pad = Math.round(12 * density);
        int thumbPx = Math.round(THUMB_DP * density);

        LinearLayout list = new LinearLayout(activity);
        list.setOrientation(LinearLayout.VERTICAL);
        list.setPadding(pad, pad, pad, pad);
        if (!unlocked) {
            TextView hint = new TextView(activity);
            hint.setText(R.string.reader_map_picker_locked);
            hint.setPadding(0, 0, 0, pad);
            list.addView(hint);
        }
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(list);
        // The dialog is created before the rows so each row's click listener can dismiss it; the
        // negative button only closes it.
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(R.string.reader_map_picker_title)
                .setView(scroll)
                .setNegativeButton(R.string.reader_map_picker_ok, null)
                .create();

        for (MapArtwork artwork : maps) {
            // Locked books skip every entry except MapOverview, so a locked list can end up with
            // the hint alone.
            if (!unlocked && !(artwork instanceof MapOverview)) {
                continue;
            }
            LinearLayout row = new LinearLayout(activity);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setBackgroundResource(R.drawable.bg_map_picker_row);
            row.setPadding(pad, pad / 2, pad, pad / 2);
            ImageView thumb = new ImageView(activity);
            thumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
            thumb.setBackgroundResource(R.drawable.bg_illustration_placeholder);
            row.addView(thumb, new LinearLayout.LayoutParams(thumbPx, thumbPx));
            // Requests the "t" variant of the artwork file, sized to thumbPx, for this book.
            IllustrationLoader.loadVariant(thumb, bookId, artwork.getFile(), thumbPx, "t");
            TextView title = new TextView(activity);
            // The legend goes on a second line only when it is not empty.
            title.setText(artwork.getLegend().isEmpty() ? artwork.getTitle()
                    : artwork.getTitle() + "\n" + artwork.getLegend());
            title.setTextColor(activity.getColor(R.color.text_primary));
            title.setPadding(pad, 0, 0, 0);
            // Zero width with weight 1 lets the title take the width left after the thumbnail.
            row.addView(title, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
            // Dismisses first, then calls back; a null callback just closes the dialog.
            row.setOnClickListener(v -> {
                dialog.dismiss();
                if (callback != null) {
                    callback.onPicked(artwork);
                }
            });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.bottomMargin = pad / 2;
            list.addView(row, lp);
        }
        dialog.show();
    }
}
