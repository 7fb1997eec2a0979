/*
 * Provides typed references to the controls of the activity_settings layout: ten radio buttons,
 * three radio groups, a seek bar, a scroll container and several text views. The inflate methods
 * produce the view tree and pass it to bind, which first takes the root as main and then looks up
 * nineteen children by id in a fixed order. The first id not found below the root aborts binding
 * with a NullPointerException naming it, so an instance never holds a null view. Every variant of
 * the layout must keep all of these ids.
 */
package com.example.classicnovelsreader.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.classicnovelsreader.R;

/**
 * Nineteen looked-up views plus the root, which is exposed both privately as rootView and publicly
 * as main.
 */
public final class ActivitySettingsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout main;

  /**
   * Each radio button is bound on its own, not through a group; this class records nothing about
   * which group holds which button, so the layout alone decides that.
   */
  @NonNull
  public final RadioButton rbKaiti;

  @NonNull
  public final RadioButton rbLishu;

  @NonNull
  public final RadioButton rbSans;

  @NonNull
  public final RadioButton rbSerif;

  @NonNull
  public final RadioButton rbSizeLarge;

  @NonNull
  public final RadioButton rbSizeMedium;

  @NonNull
  public final RadioButton rbSizeSmall;

  @NonNull
  public final RadioButton rbSizeXLarge;

  @NonNull
  public final RadioButton rbSongti;

  @NonNull
  public final RadioButton rbXingkai;

  /**
   * Reading or setting the checked button goes through the group, which identifies the checked
   * button by its view id.
   */
  @NonNull
  public final RadioGroup rgTextSize;

  @NonNull
  public final RadioGroup rgTypeface;

  @NonNull
  public final RadioGroup rgTypefaceLatin;

  /**
   * The seek bar and tvHintValue are separate fields; nothing here ties the text to the bar's
   * progress.
   */
  @NonNull
  public final SeekBar sbChapterHint;

  @NonNull
  public final ScrollView scrollBody;

  @NonNull
  public final TextView tvBack;

  @NonNull
  public final TextView tvHintValue;

  @NonNull
  public final TextView tvPreview;

  @NonNull
  public final TextView tvTypefaceWarning;

  /**
   * Reached only from bind, after all nineteen lookups and the root cast have succeeded.
   */
  private ActivitySettingsBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout main,
      @NonNull RadioButton rbKaiti, @NonNull RadioButton rbLishu, @NonNull RadioButton rbSans,
      @NonNull RadioButton rbSerif, @NonNull RadioButton rbSizeLarge,
      @NonNull RadioButton rbSizeMedium, @NonNull RadioButton rbSizeSmall,
      @NonNull RadioButton rbSizeXLarge, @NonNull RadioButton rbSongti, @NonNull RadioButton rbXingkai,
      @NonNull RadioGroup rgTextSize, @NonNull RadioGroup rgTypeface,
      @NonNull RadioGroup rgTypefaceLatin, @NonNull SeekBar sbChapterHint,
      @NonNull ScrollView scrollBody, @NonNull TextView tvBack, @NonNull TextView tvHintValue,
      @NonNull TextView tvPreview, @NonNull TextView tvTypefaceWarning) {
    this.rootView = rootView;
    this.main = main;
    this.rbKaiti = rbKaiti;
    this.rbLishu = rbLishu;
    this.rbSans = rbSans;
    this.rbSerif = rbSerif;
    this.rbSizeLarge = rbSizeLarge;
    this.rbSizeMedium = rbSizeMedium;
    this.rbSizeSmall = rbSizeSmall;
    this.rbSizeXLarge = rbSizeXLarge;
    this.rbSongti = rbSongti;
    this.rbXingkai = rbXingkai;
    this.rgTextSize = rgTextSize;
    this.rgTypeface = rgTypeface;
    this.rgTypefaceLatin = rgTypefaceLatin;
    this.sbChapterHint = sbChapterHint;
    this.scrollBody = scrollBody;
    this.tvBack = tvBack;
    this.tvHintValue = tvHintValue;
    this.tvPreview = tvPreview;
    this.tvTypefaceWarning = tvTypefaceWarning;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only lends layout params; attachment, if requested, happens on the next line, so
    // bind receives the inflated root.
    View root = inflater.inflate(R.layout.activity_settings, parent, false);
    // attachToParent true with a null parent throws from addView.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySettingsBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Failed lookups break out of this block to the throw below; the block's last statement
    // returns, so the throw runs only on a break.
    missingId: {
      // Here the root cast comes first, so a root of the wrong type throws ClassCastException
      // before any id is checked; id is still unassigned at this point, which compiles because no
      // break comes before its first assignment.
      LinearLayout main = (LinearLayout) rootView;

      // Lookups run in the order written, not the layout's visual order, and the first absent id
      // in this order is the one reported.
      id = R.id.rbKaiti;
      RadioButton rbKaiti = ViewBindings.findChildViewById(rootView, id);
      if (rbKaiti == null) {
        break missingId;
      }

      id = R.id.rbLishu;
      RadioButton rbLishu = ViewBindings.findChildViewById(rootView, id);
      if (rbLishu == null) {
        break missingId;
      }

      id = R.id.rbSans;
      RadioButton rbSans = ViewBindings.findChildViewById(rootView, id);
      if (rbSans == null) {
        break missingId;
      }

      id = R.id.rbSerif;
      RadioButton rbSerif = ViewBindings.findChildViewById(rootView, id);
      if (rbSerif == null) {
        break missingId;
      }

      id = R.id.rbSizeLarge;
      RadioButton rbSizeLarge = ViewBindings.findChildViewById(rootView, id);
      if (rbSizeLarge == null) {
        break missingId;
      }

      id = R.id.rbSizeMedium;
      RadioButton rbSizeMedium = ViewBindings.findChildViewById(rootView, id);
      if (rbSizeMedium == null) {
        break missingId;
      }

      id = R.id.rbSizeSmall;
      RadioButton rbSizeSmall = ViewBindings.findChildViewById(rootView, id);
      if (rbSizeSmall == null) {
        break missingId;
      }

      id = R.id.rbSizeXLarge;
      RadioButton rbSizeXLarge = ViewBindings.findChildViewById(rootView, id);
      if (rbSizeXLarge == null) {
        break missingId;
      }

      id = R.id.rbSongti;
      RadioButton rbSongti = ViewBindings.findChildViewById(rootView, id);
      if (rbSongti == null) {
        break missingId;
      }

      id = R.id.rbXingkai;
      RadioButton rbXingkai = ViewBindings.findChildViewById(rootView, id);
      if (rbXingkai == null) {
        break missingId;
      }

      // Groups are checked only after all ten radio buttons, so a layout lacking both rbSans and
      // rgTypeface reports rbSans.
      id = R.id.rgTextSize;
      RadioGroup rgTextSize = ViewBindings.findChildViewById(rootView, id);
      if (rgTextSize == null) {
        break missingId;
      }

      id = R.id.rgTypeface;
      RadioGroup rgTypeface = ViewBindings.findChildViewById(rootView, id);
      if (rgTypeface == null) {
        break missingId;
      }

      id = R.id.rgTypefaceLatin;
      RadioGroup rgTypefaceLatin = ViewBindings.findChildViewById(rootView, id);
      if (rgTypefaceLatin == null) {
        break missingId;
      }

      id = R.id.sbChapterHint;
      SeekBar sbChapterHint = ViewBindings.findChildViewById(rootView, id);
      if (sbChapterHint == null) {
        break missingId;
      }

      id = R.id.scrollBody;
      ScrollView scrollBody = ViewBindings.findChildViewById(rootView, id);
      if (scrollBody == null) {
        break missingId;
      }

      id = R.id.tvBack;
      TextView tvBack = ViewBindings.findChildViewById(rootView, id);
      if (tvBack == null) {
        break missingId;
      }

      id = R.id.tvHintValue;
      TextView tvHintValue = ViewBindings.findChildViewById(rootView, id);
      if (tvHintValue == null) {
        break missingId;
      }

      id = R.id.tvPreview;
      TextView tvPreview = ViewBindings.findChildViewById(rootView, id);
      if (tvPreview == null) {
        break missingId;
      }

      id = R.id.tvTypefaceWarning;
      TextView tvTypefaceWarning = ViewBindings.findChildViewById(rootView, id);
      if (tvTypefaceWarning == null) {
        break missingId;
      }

      // Every lookup succeeded; the root is passed as rootView and again as main, making up the
      // constructor's twenty-one view arguments.
      return new ActivitySettingsBinding((LinearLayout) rootView, main, rbKaiti, rbLishu, rbSans,
          rbSerif, rbSizeLarge, rbSizeMedium, rbSizeSmall, rbSizeXLarge, rbSongti, rbXingkai,
          rgTextSize, rgTypeface, rgTypefaceLatin, sbChapterHint, scrollBody, tvBack, tvHintValue,
          tvPreview, tvTypefaceWarning);
    }
    // id holds the failed lookup; for example, an absent tvPreview after tvHintValue was found
    // gives a message ending in :id/tvPreview.
    String missingId = rootView.getResources().getResourceName(id);
    // Unchecked, so callers of bind and inflate are not forced to catch it.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
