/*
 * Binds the item_about_feedback layout to a LinearLayout root holding one ImageView and two
 * TextViews, each found by id. The inflate overloads inflate the layout and hand the root to bind.
 * bind resolves the three children in order and either returns a full binding or throws for the
 * first id it cannot find.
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

public final class ItemAboutFeedbackBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * This field is typed ImageView despite its prefix, so only ImageView methods can be called on
   * it.
   */
  @NonNull
  public final ImageView tvBubbleImage;

  @NonNull
  public final TextView tvBubbleText;

  @NonNull
  public final TextView tvBubbleTime;

  private ItemAboutFeedbackBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView tvBubbleImage, @NonNull TextView tvBubbleText,
      @NonNull TextView tvBubbleTime) {
    this.rootView = rootView;
    this.tvBubbleImage = tvBubbleImage;
    this.tvBubbleText = tvBubbleText;
    this.tvBubbleTime = tvBubbleTime;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemAboutFeedbackBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemAboutFeedbackBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_about_feedback, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemAboutFeedbackBinding bind(@NonNull View rootView) {
    // A missing child view breaks out to the exception below.
    int id;
    // The lookups run in the order tvBubbleImage, tvBubbleText, tvBubbleTime. If the image and the
    // time views were both missing, the exception would name tvBubbleImage.
    missingId: {
      id = R.id.tvBubbleImage;
      ImageView tvBubbleImage = ViewBindings.findChildViewById(rootView, id);
      if (tvBubbleImage == null) {
        break missingId;
      }

      id = R.id.tvBubbleText;
      TextView tvBubbleText = ViewBindings.findChildViewById(rootView, id);
      if (tvBubbleText == null) {
        break missingId;
      }

      id = R.id.tvBubbleTime;
      TextView tvBubbleTime = ViewBindings.findChildViewById(rootView, id);
      if (tvBubbleTime == null) {
        break missingId;
      }

      // The cast requires the layout root to be a LinearLayout; any other root type throws
      // ClassCastException.
      return new ItemAboutFeedbackBinding((LinearLayout) rootView, tvBubbleImage, tvBubbleText,
          tvBubbleTime);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // The message joins a fixed prefix with the resource name of the failing id, so each failure
    // names exactly one view.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
