/*
 * Binds the item_about_section layout to a LinearLayout root with a single TextView,
 * tvSectionTitle. The inflate overloads inflate the layout and pass the root to bind, which
 * performs the one lookup.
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

public final class ItemAboutSectionBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView tvSectionTitle;

  private ItemAboutSectionBinding(@NonNull LinearLayout rootView,
      @NonNull TextView tvSectionTitle) {
    this.rootView = rootView;
    this.tvSectionTitle = tvSectionTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemAboutSectionBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemAboutSectionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_about_section, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemAboutSectionBinding bind(@NonNull View rootView) {
    // With just one child, the check and the throw sit inline, with no labelled block to break out
    // of.
    int id = R.id.tvSectionTitle;
    TextView tvSectionTitle = ViewBindings.findChildViewById(rootView, id);
    if (tvSectionTitle == null) {
      // Converts the numeric id into its resource name, so the message names the missing view.
      String missingId = rootView.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    // The cast requires the layout's root to be a LinearLayout.
    return new ItemAboutSectionBinding((LinearLayout) rootView, tvSectionTitle);
  }
}
