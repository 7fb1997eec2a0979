/*
 * Binds the item_book layout to a LinearLayout root, a nested ViewBookCoverBinding for the cover
 * child, an ImageView and two TextViews. The inflate overloads inflate the layout and call bind.
 * bind finds each child by id, wraps the cover view in its own binding, and returns a full
 * ItemBookBinding or throws for the first missing id.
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

public final class ItemBookBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * This field holds a binding rather than a view. Views inside the cover are reached through it,
   * and its own root is the view found under book_cover.
   */
  @NonNull
  public final ViewBookCoverBinding bookCover;

  @NonNull
  public final ImageView ivLockState;

  @NonNull
  public final TextView tvBookName;

  @NonNull
  public final TextView tvUnlistedBadge;

  private ItemBookBinding(@NonNull LinearLayout rootView, @NonNull ViewBookCoverBinding bookCover,
      @NonNull ImageView ivLockState, @NonNull TextView tvBookName,
      @NonNull TextView tvUnlistedBadge) {
    this.rootView = rootView;
    this.bookCover = bookCover;
    this.ivLockState = ivLockState;
    this.tvBookName = tvBookName;
    this.tvUnlistedBadge = tvUnlistedBadge;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemBookBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemBookBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The view is inflated unattached so that bind receives the layout root; attaching happens
    // afterwards only when asked.
    View root = inflater.inflate(R.layout.item_book, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemBookBinding bind(@NonNull View rootView) {
    // A missing child view breaks out to the exception below.
    int id;
    // The ids here are in snake_case while the fields are camelCase. Each lookup refers to the
    // R.id constant directly, so renaming an id in the layout requires the matching change at that
    // lookup.
    missingId: {
      id = R.id.book_cover;
      View bookCover = ViewBindings.findChildViewById(rootView, id);
      if (bookCover == null) {
        break missingId;
      }
      // ViewBookCoverBinding.bind is called as soon as the cover view is found, before the
      // remaining three ids are checked. It runs even if a later lookup then fails.
      ViewBookCoverBinding bindingBookCover = ViewBookCoverBinding.bind(bookCover);

      id = R.id.iv_lock_state;
      ImageView ivLockState = ViewBindings.findChildViewById(rootView, id);
      if (ivLockState == null) {
        break missingId;
      }

      id = R.id.tv_book_name;
      TextView tvBookName = ViewBindings.findChildViewById(rootView, id);
      if (tvBookName == null) {
        break missingId;
      }

      id = R.id.tv_unlisted_badge;
      TextView tvUnlistedBadge = ViewBindings.findChildViewById(rootView, id);
      if (tvUnlistedBadge == null) {
        break missingId;
      }

      // The cast requires the layout root to be a LinearLayout.
      return new ItemBookBinding((LinearLayout) rootView, bindingBookCover, ivLockState, tvBookName,
          tvUnlistedBadge);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
