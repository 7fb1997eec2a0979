/*
 * Binds the dialog_notice layout to a LinearLayout root and nine children found by id: four
 * TextView or plain View children, a ScrollView, two Buttons and two ImageButtons. Both inflate
 * overloads inflate the layout and pass the root to bind. bind looks up the children in a fixed
 * order and either returns a binding with every field set or throws naming the first id it could
 * not find.
 */
package com.example.classicnovelsreader.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.classicnovelsreader.R;

/**
 * A DialogNoticeBinding is only created through bind, and bind reaches the constructor only after
 * all nine lookups have succeeded. So once an instance exists, none of its final fields is null.
 */
public final class DialogNoticeBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnNoticeNegative;

  @NonNull
  public final ImageButton btnNoticeNext;

  @NonNull
  public final Button btnNoticePositive;

  @NonNull
  public final ImageButton btnNoticePrev;

  @NonNull
  public final ScrollView svNoticeMessage;

  @NonNull
  public final TextView tvNoticeEyebrow;

  @NonNull
  public final TextView tvNoticeMessage;

  @NonNull
  public final TextView tvNoticeTitle;

  /**
   * Typed as plain View, so any view class carrying the vNoticeEyebrowDivider id passes the
   * lookup.
   */
  @NonNull
  public final View vNoticeEyebrowDivider;

  private DialogNoticeBinding(@NonNull LinearLayout rootView,
      @NonNull Button btnNoticeNegative, @NonNull ImageButton btnNoticeNext,
      @NonNull Button btnNoticePositive, @NonNull ImageButton btnNoticePrev,
      @NonNull ScrollView svNoticeMessage, @NonNull TextView tvNoticeEyebrow,
      @NonNull TextView tvNoticeMessage, @NonNull TextView tvNoticeTitle,
      @NonNull View vNoticeEyebrowDivider) {
    this.rootView = rootView;
    this.btnNoticeNegative = btnNoticeNegative;
    this.btnNoticeNext = btnNoticeNext;
    this.btnNoticePositive = btnNoticePositive;
    this.btnNoticePrev = btnNoticePrev;
    this.svNoticeMessage = svNoticeMessage;
    this.tvNoticeEyebrow = tvNoticeEyebrow;
    this.tvNoticeMessage = tvNoticeMessage;
    this.tvNoticeTitle = tvNoticeTitle;
    this.vNoticeEyebrowDivider = vNoticeEyebrowDivider;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogNoticeBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the inflated root gets no layout params from a container until the caller
    // adds it somewhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogNoticeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The root is inflated unattached so that inflate returns the layout's own root, which bind
    // expects. Attaching is done separately below.
    View root = inflater.inflate(R.layout.dialog_notice, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogNoticeBinding bind(@NonNull View rootView) {
    // A missing child view breaks out to the exception below.
    int id;
    // Each failed lookup breaks out of this labelled block while id still holds the id that
    // failed, so the exception names the first missing view in lookup order. For example, if
    // btnNoticePrev and tvNoticeTitle are both absent, the message names btnNoticePrev, because it
    // is checked fourth and tvNoticeTitle eighth.
    missingId: {
      id = R.id.btnNoticeNegative;
      Button btnNoticeNegative = ViewBindings.findChildViewById(rootView, id);
      if (btnNoticeNegative == null) {
        break missingId;
      }

      id = R.id.btnNoticeNext;
      ImageButton btnNoticeNext = ViewBindings.findChildViewById(rootView, id);
      if (btnNoticeNext == null) {
        break missingId;
      }

      id = R.id.btnNoticePositive;
      Button btnNoticePositive = ViewBindings.findChildViewById(rootView, id);
      if (btnNoticePositive == null) {
        break missingId;
      }

      id = R.id.btnNoticePrev;
      ImageButton btnNoticePrev = ViewBindings.findChildViewById(rootView, id);
      if (btnNoticePrev == null) {
        break missingId;
      }

      id = R.id.svNoticeMessage;
      ScrollView svNoticeMessage = ViewBindings.findChildViewById(rootView, id);
      if (svNoticeMessage == null) {
        break missingId;
      }

      id = R.id.tvNoticeEyebrow;
      TextView tvNoticeEyebrow = ViewBindings.findChildViewById(rootView, id);
      if (tvNoticeEyebrow == null) {
        break missingId;
      }

      id = R.id.tvNoticeMessage;
      TextView tvNoticeMessage = ViewBindings.findChildViewById(rootView, id);
      if (tvNoticeMessage == null) {
        break missingId;
      }

      id = R.id.tvNoticeTitle;
      TextView tvNoticeTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvNoticeTitle == null) {
        break missingId;
      }

      id = R.id.vNoticeEyebrowDivider;
      View vNoticeEyebrowDivider = ViewBindings.findChildViewById(rootView, id);
      if (vNoticeEyebrowDivider == null) {
        break missingId;
      }

      // The cast requires the layout root to be a LinearLayout, matching the rootView field and
      // the getRoot return type.
      return new DialogNoticeBinding((LinearLayout) rootView, btnNoticeNegative, btnNoticeNext,
          btnNoticePositive, btnNoticePrev, svNoticeMessage, tvNoticeEyebrow, tvNoticeMessage,
          tvNoticeTitle, vNoticeEyebrowDivider);
    }
    // getResourceName turns the numeric id left over from the failed lookup into its resource
    // name, so the message says which view is missing.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
