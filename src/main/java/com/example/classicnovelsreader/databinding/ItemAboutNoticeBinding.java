/*
 * Binds the item_about_notice layout to a LinearLayout root holding four TextViews, found by the
 * ids tvNoticeBody, tvNoticePinned, tvNoticeTime and tvNoticeTitle. Both inflate overloads inflate
 * the layout and call bind. bind checks the ids in that order and returns a binding only after
 * every lookup succeeds; otherwise it throws with the name of the first missing id.
 */
package com.example.classicnovelsreader.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.classicnovelsreader.R;

/**
 * All four public fields are final and set once in the constructor. Because bind is the only
 * caller of the constructor, none of them is null on a returned instance.
 */
public final class ItemAboutNoticeBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView tvNoticeBody;

  @NonNull
  public final TextView tvNoticePinned;

  @NonNull
  public final TextView tvNoticeTime;

  @NonNull
  public final TextView tvNoticeTitle;

  private ItemAboutNoticeBinding(@NonNull LinearLayout rootView, @NonNull TextView tvNoticeBody,
      @NonNull TextView tvNoticePinned, @NonNull TextView tvNoticeTime,
      @NonNull TextView tvNoticeTitle) {
    this.rootView = rootView;
    this.tvNoticeBody = tvNoticeBody;
    this.tvNoticePinned = tvNoticePinned;
    this.tvNoticeTime = tvNoticeTime;
    this.tvNoticeTitle = tvNoticeTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemAboutNoticeBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemAboutNoticeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating unattached makes inflate return the layout's own root rather than parent, which is
    // what bind needs.
    View root = inflater.inflate(R.layout.item_about_notice, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemAboutNoticeBinding bind(@NonNull View rootView) {
    // A missing child view breaks out to the exception below.
    int id;
    // id is updated before each lookup so that a break carries the failing id out of the block.
    // For example, if tvNoticeTime is the only missing view, the first two lookups pass, the third
    // breaks out, and the message names tvNoticeTime.
    missingId: {
      id = R.id.tvNoticeBody;
      TextView tvNoticeBody = ViewBindings.findChildViewById(rootView, id);
      if (tvNoticeBody == null) {
        break missingId;
      }

      id = R.id.tvNoticePinned;
      TextView tvNoticePinned = ViewBindings.findChildViewById(rootView, id);
      if (tvNoticePinned == null) {
        break missingId;
      }

      id = R.id.tvNoticeTime;
      TextView tvNoticeTime = ViewBindings.findChildViewById(rootView, id);
      if (tvNoticeTime == null) {
        break missingId;
      }

      id = R.id.tvNoticeTitle;
      TextView tvNoticeTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvNoticeTitle == null) {
        break missingId;
      }

      // The cast requires the layout root to be a LinearLayout.
      return new ItemAboutNoticeBinding((LinearLayout) rootView, tvNoticeBody, tvNoticePinned,
          tvNoticeTime, tvNoticeTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
