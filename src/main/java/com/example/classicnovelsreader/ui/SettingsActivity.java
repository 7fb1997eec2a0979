/*
 * Lets the user choose reader text size, a Chinese typeface, a Latin typeface and a chapter-hint
 * duration, saving each change at once through ReaderSettingsManager and showing it on a preview
 * line. onCreate binds listeners, then syncFromSettings copies stored values into the widgets,
 * then starts an async preload whose callback redraws the preview. Two flags, syncing and ready,
 * stop widget changes made by code from being saved back. The preview shows the Chinese or the
 * Latin sample depending on which radio group changed last.
 */
package com.example.classicnovelsreader.ui;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.example.classicnovelsreader.R;
import com.example.classicnovelsreader.utils.ReaderSettingsManager;

public class SettingsActivity extends AppCompatActivity {

    private RadioGroup rgTextSize;
    private RadioGroup rgTypeface;
    private RadioGroup rgTypefaceLatin;
    private TextView tvTypefaceWarning;
    private TextView tvPreview;
    private SeekBar sbChapterHint;
    private TextView tvHintValue;
    /**
     * True only while syncFromSettings runs, so radio checks made from stored values are not saved
     * again.
     */
    private boolean syncing;
    /**
     * Set at the end of onCreate; until then the seek bar listener ignores every progress change,
     * which is why syncFromSettings updates the hint label itself.
     */
    private boolean ready;
    /**
     * True when the latest font change came from the Latin group; updatePreview uses it to pick
     * the sample text and typeface.
     */
    private boolean previewLatin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        androidx.activity.EdgeToEdge.enable(this);
        setContentView(R.layout.activity_settings);

        // With edge-to-edge enabled, the root is padded by the system bar insets so its content is
        // not drawn under the status and navigation bars.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            return insets;
        });

        rgTextSize = findViewById(R.id.rgTextSize);
        rgTypeface = findViewById(R.id.rgTypeface);
        rgTypefaceLatin = findViewById(R.id.rgTypefaceLatin);
        tvTypefaceWarning = findViewById(R.id.tvTypefaceWarning);
        tvPreview = findViewById(R.id.tvPreview);
        sbChapterHint = findViewById(R.id.sbChapterHint);
        tvHintValue = findViewById(R.id.tvHintValue);

        findViewById(R.id.tvBack).setOnClickListener(v -> finish());

        // This must run before syncFromSettings, because setProgress clamps to the current
        // maximum.
        sbChapterHint.setMax(ReaderSettingsManager.CHAPTER_HINT_MAX_SECONDS);

        bindListeners();
        syncFromSettings();
        // updatePreview is the completion callback, so the preview can be redrawn once preloading
        // finishes.
        ReaderSettingsManager.preloadAllAsync(this, this::updatePreview);
        ready = true;
    }

    private void bindListeners() {
        rgTextSize.setOnCheckedChangeListener((group, checkedId) -> onFontChanged(false));
        rgTypeface.setOnCheckedChangeListener((group, checkedId) -> onFontChanged(false));
        // findViewById returns null when the layout has no such view, so every use of the Latin
        // group is guarded.
        if (rgTypefaceLatin != null) {
            rgTypefaceLatin.setOnCheckedChangeListener((group, checkedId) -> onFontChanged(true));
        }

        sbChapterHint.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (!ready) {
                    return;
                }
                updateHintValue(progress);
                // Only drags by the user are saved; setProgress calls made from code report
                // fromUser as false.
                if (fromUser && !syncing) {
                    ReaderSettingsManager.setChapterHintSeconds(SettingsActivity.this, progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }

    /**
     * Writes all three font settings from the current radio state, not just the group that
     * changed. It then redraws the preview in the language of that group.
     */
    private void onFontChanged(boolean latinChanged) {
        if (syncing) {
            return;
        }
        previewLatin = latinChanged;
        ReaderSettingsManager.setTextSize(this, readTextSizeFromUi());
        ReaderSettingsManager.setTypeface(this, readTypefaceFromUi());
        ReaderSettingsManager.setLatinTypeface(this, readLatinTypefaceFromUi());
        updatePreview();
    }

    private void syncFromSettings() {
        syncing = true;
        // The finally block clears syncing even if a read throws; the preview is redrawn only
        // after the flag is cleared.
        try {
            switch (ReaderSettingsManager.getTextSize(this)) {
                case SMALL:
                    rgTextSize.check(R.id.rbSizeSmall);
                    break;
                case LARGE:
                    rgTextSize.check(R.id.rbSizeLarge);
                    break;
                case XLARGE:
                    rgTextSize.check(R.id.rbSizeXLarge);
                    break;
                // Any value other than the three listed falls back to Medium; the typeface switch
                // below likewise falls back to Kaiti.
                default:
                    rgTextSize.check(R.id.rbSizeMedium);
                    break;
            }

            switch (ReaderSettingsManager.getTypeface(this)) {
                case XINGKAI:
                    rgTypeface.check(R.id.rbXingkai);
                    break;
                case LISHU:
                    rgTypeface.check(R.id.rbLishu);
                    break;
                case SONGTI:
                    rgTypeface.check(R.id.rbSongti);
                    break;
                default:
                    rgTypeface.check(R.id.rbKaiti);
                    break;
            }

            if (rgTypefaceLatin != null) {
                // Anything other than SANS selects the Serif button.
                if (ReaderSettingsManager.getLatinTypeface(this) == ReaderSettingsManager.LatinTypeface.SANS) {
                    rgTypefaceLatin.check(R.id.rbSans);
                } else {
                    rgTypefaceLatin.check(R.id.rbSerif);
                }
            }

            int hint = ReaderSettingsManager.getChapterHintSeconds(this);
            sbChapterHint.setProgress(hint);
            updateHintValue(hint);
        } finally {
            syncing = false;
        }
        updatePreview();
    }

    private ReaderSettingsManager.TextSizeLevel readTextSizeFromUi() {
        int id = rgTextSize.getCheckedRadioButtonId();
        if (id == R.id.rbSizeSmall) {
            return ReaderSettingsManager.TextSizeLevel.SMALL;
        }
        if (id == R.id.rbSizeLarge) {
            return ReaderSettingsManager.TextSizeLevel.LARGE;
        }
        if (id == R.id.rbSizeXLarge) {
            return ReaderSettingsManager.TextSizeLevel.XLARGE;
        }
        // No selection (id -1) or an unknown id yields MEDIUM.
        return ReaderSettingsManager.TextSizeLevel.MEDIUM;
    }

    private ReaderSettingsManager.ReaderTypeface readTypefaceFromUi() {
        int id = rgTypeface.getCheckedRadioButtonId();
        if (id == R.id.rbXingkai) {
            return ReaderSettingsManager.ReaderTypeface.XINGKAI;
        }
        if (id == R.id.rbLishu) {
            return ReaderSettingsManager.ReaderTypeface.LISHU;
        }
        if (id == R.id.rbSongti) {
            return ReaderSettingsManager.ReaderTypeface.SONGTI;
        }
        return ReaderSettingsManager.ReaderTypeface.KAITI;
    }

    private ReaderSettingsManager.LatinTypeface readLatinTypefaceFromUi() {
        if (rgTypefaceLatin != null && rgTypefaceLatin.getCheckedRadioButtonId() == R.id.rbSans) {
            return ReaderSettingsManager.LatinTypeface.SANS;
        }
        // Returns SERIF when the group is missing or Sans is not checked.
        return ReaderSettingsManager.LatinTypeface.SERIF;
    }

    private void updatePreview() {
        if (tvPreview == null || rgTextSize == null || rgTypeface == null) {
            return;
        }
        ReaderSettingsManager.TextSizeLevel level = readTextSizeFromUi();
        tvPreview.setTextSize(TypedValue.COMPLEX_UNIT_SP, level.getSp());

        // The missing-font warning applies only to the Chinese typefaces, so the Latin preview
        // hides it.
        if (previewLatin) {
            tvPreview.setText(R.string.settings_preview_text_en);
            tvPreview.setTypeface(ReaderSettingsManager.resolveLatinTypeface(this, readLatinTypefaceFromUi()));
            tvTypefaceWarning.setVisibility(View.GONE);
            return;
        }

        ReaderSettingsManager.ReaderTypeface choice = readTypefaceFromUi();
        tvPreview.setText(R.string.settings_preview_text);
        tvPreview.setTypeface(ReaderSettingsManager.resolveTypeface(this, choice));

        // The preview typeface is set regardless; the warning is shown only when hasFontFile
        // reports no file for the chosen typeface.
        boolean hasFont = ReaderSettingsManager.hasFontFile(this, choice);
        tvTypefaceWarning.setVisibility(hasFont ? View.GONE : View.VISIBLE);
    }

    private void updateHintValue(int seconds) {
        if (tvHintValue == null) {
            return;
        }
        // Zero or less shows the "off" text; for example, 15 is formatted into the seconds string.
        if (seconds <= 0) {
            tvHintValue.setText(R.string.settings_chapter_hint_off);
        } else {
            tvHintValue.setText(getString(R.string.settings_chapter_hint_seconds, seconds));
        }
    }
}
