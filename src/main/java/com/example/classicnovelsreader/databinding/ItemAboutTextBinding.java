/*
 * Wraps the item_about_text layout, whose root is itself a TextView, so bind does no child lookup
 * and both fields refer to that same view.
 */
package com.example.classicnovelsreader.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.example.classicnovelsreader.R;

public final class ItemAboutTextBinding implements ViewBinding {
  @NonNull
  private final TextView rootView;

  /**
   * This is the same object as rootView, so changes made through either field affect the same
   * view.
   */
  @NonNull
  public final TextView tvBlockText;

  private ItemAboutTextBinding(@NonNull TextView rootView, @NonNull TextView tvBlockText) {
    this.rootView = rootView;
    this.tvBlockText = tvBlockText;
  }

  @Override
  @NonNull
  public TextView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemAboutTextBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemAboutTextBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_about_text, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemAboutTextBinding bind(@NonNull View rootView) {
    // With no id lookup to fail, this explicit check is what reports a null root, as a
    // NullPointerException with the message rootView.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // The cast throws ClassCastException if the root passed in is not a TextView.
    TextView tvBlockText = (TextView) rootView;

    return new ItemAboutTextBinding((TextView) rootView, tvBlockText);
  }
}
