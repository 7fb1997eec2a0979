/*
 * Binds the item_about_image layout to a LinearLayout root with an ImageView and a caption
 * TextView. Both inflate overloads go through bind, which looks up ivBlockImage and then
 * tvBlockCaption and builds the binding only when both exist.
 */
package com.example.classicnovelsreader.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.classicnovelsreader.R;

public final class ItemAboutImageBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView ivBlockImage;

  @NonNull
  public final TextView tvBlockCaption;

  private ItemAboutImageBinding(@NonNull LinearLayout rootView, @NonNull ImageView ivBlockImage,
      @NonNull TextView tvBlockCaption) {
    this.rootView = rootView;
    this.ivBlockImage = ivBlockImage;
    this.tvBlockCaption = tvBlockCaption;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemAboutImageBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and no attachment, leaving the root without container layout params
    // until it is added somewhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemAboutImageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_about_image, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemAboutImageBinding bind(@NonNull View rootView) {
    // A missing child view breaks out to the exception below.
    int id;
    // If ivBlockImage is missing, control breaks out before tvBlockCaption is looked up, so the
    // exception names ivBlockImage even when both are absent.
    missingId: {
      id = R.id.ivBlockImage;
      ImageView ivBlockImage = ViewBindings.findChildViewById(rootView, id);
      if (ivBlockImage == null) {
        break missingId;
      }

      id = R.id.tvBlockCaption;
      TextView tvBlockCaption = ViewBindings.findChildViewById(rootView, id);
      if (tvBlockCaption == null) {
        break missingId;
      }

      // The cast requires the layout's root to be a LinearLayout.
      return new ItemAboutImageBinding((LinearLayout) rootView, ivBlockImage, tvBlockCaption);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
