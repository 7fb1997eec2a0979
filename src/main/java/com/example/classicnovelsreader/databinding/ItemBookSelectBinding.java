/*
 * Binds the item_book_select layout to a LinearLayout root, a nested ViewBookCoverBinding, an
 * ImageView and three TextViews. Both inflate overloads inflate the layout and call bind. bind
 * resolves the children in a fixed order, wraps the cover child in its own binding, and returns a
 * binding with every field set or throws naming the first missing id.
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

public final class ItemBookSelectBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * This field holds the cover's own binding rather than a raw view, so the cover's inner views
   * are reached through it.
   */
  @NonNull
  public final ViewBookCoverBinding bookCover;

  @NonNull
  public final ImageView ivCheck;

  @NonNull
  public final TextView tvBookName;

  @NonNull
  public final TextView tvBookPrice;

  @NonNull
  public final TextView tvUnlistedTag;

  private ItemBookSelectBinding(@NonNull LinearLayout rootView,
      @NonNull ViewBookCoverBinding bookCover, @NonNull ImageView ivCheck,
      @NonNull TextView tvBookName, @NonNull TextView tvBookPrice,
      @NonNull TextView tvUnlistedTag) {
    this.rootView = rootView;
    this.bookCover = bookCover;
    this.ivCheck = ivCheck;
    this.tvBookName = tvBookName;
    this.tvBookPrice = tvBookPrice;
    this.tvUnlistedTag = tvUnlistedTag;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemBookSelectBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemBookSelectBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating unattached keeps the returned view as the layout's own root, which the
    // LinearLayout cast in bind relies on.
    View root = inflater.inflate(R.layout.item_book_select, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemBookSelectBinding bind(@NonNull View rootView) {
    // A missing child view breaks out to the exception below.
    int id;
    // Each null lookup breaks out of this block with id holding the failing id. For example, if
    // ivCheck and tvBookPrice are both absent, the exception names ivCheck, since it is checked
    // second and tvBookPrice fourth.
    missingId: {
      // This id is in snake_case, while the other four ids in this layout are camelCase. Each
      // lookup uses its R.id constant by name, so both spellings must match the layout.
      id = R.id.book_cover;
      View bookCover = ViewBindings.findChildViewById(rootView, id);
      if (bookCover == null) {
        break missingId;
      }
      // The cover is wrapped by ViewBookCoverBinding.bind before ivCheck and the other ids are
      // checked, so this call runs even if a later lookup fails.
      ViewBookCoverBinding bindingBookCover = ViewBookCoverBinding.bind(bookCover);

      id = R.id.ivCheck;
      ImageView ivCheck = ViewBindings.findChildViewById(rootView, id);
      if (ivCheck == null) {
        break missingId;
      }

      id = R.id.tvBookName;
      TextView tvBookName = ViewBindings.findChildViewById(rootView, id);
      if (tvBookName == null) {
        break missingId;
      }

      id = R.id.tvBookPrice;
      TextView tvBookPrice = ViewBindings.findChildViewById(rootView, id);
      if (tvBookPrice == null) {
        break missingId;
      }

      id = R.id.tvUnlistedTag;
      TextView tvUnlistedTag = ViewBindings.findChildViewById(rootView, id);
      if (tvUnlistedTag == null) {
        break missingId;
      }

      // The cast requires the layout root to be a LinearLayout. Arguments follow the constructor's
      // parameter order, so adding a child means changing the field, the constructor and this call
      // together.
      return new ItemBookSelectBinding((LinearLayout) rootView, bindingBookCover, ivCheck,
          tvBookName, tvBookPrice, tvUnlistedTag);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
