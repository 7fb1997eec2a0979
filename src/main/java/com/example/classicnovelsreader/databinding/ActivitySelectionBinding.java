/*
 * Binds the activity_selection layout: inflate builds the tree, optionally adds it to a parent and
 * passes it to bind, which fetches ten child views by id and pairs them with the root. The first
 * id that cannot be found below the root stops binding with a NullPointerException naming that id,
 * so every field of a returned instance is set. The layout must keep each of these ids in every
 * variant it has.
 */
package com.example.classicnovelsreader.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.classicnovelsreader.R;

/**
 * Eleven view references plus the root; main and the private rootView are the same object.
 */
public final class ActivitySelectionBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnPay;

  @NonNull
  public final ImageView ivSelectAllCheck;

  @NonNull
  public final LinearLayout main;

  @NonNull
  public final LinearLayout rowSelectAll;

  /**
   * Only the RecyclerView itself is bound; its rows come from whatever adapter is set on it and
   * are not reached through this class.
   */
  @NonNull
  public final RecyclerView rvBooks;

  @NonNull
  public final TextView tvAllUnlocked;

  @NonNull
  public final TextView tvBack;

  @NonNull
  public final TextView tvHint;

  @NonNull
  public final TextView tvPriceNotice;

  @NonNull
  public final TextView tvSummary;

  @NonNull
  public final TextView tvUnitPrice;

  private ActivitySelectionBinding(@NonNull LinearLayout rootView, @NonNull Button btnPay,
      @NonNull ImageView ivSelectAllCheck, @NonNull LinearLayout main,
      @NonNull LinearLayout rowSelectAll, @NonNull RecyclerView rvBooks,
      @NonNull TextView tvAllUnlocked, @NonNull TextView tvBack, @NonNull TextView tvHint,
      @NonNull TextView tvPriceNotice, @NonNull TextView tvSummary, @NonNull TextView tvUnitPrice) {
    this.rootView = rootView;
    this.btnPay = btnPay;
    this.ivSelectAllCheck = ivSelectAllCheck;
    this.main = main;
    this.rowSelectAll = rowSelectAll;
    this.rvBooks = rvBooks;
    this.tvAllUnlocked = tvAllUnlocked;
    this.tvBack = tvBack;
    this.tvHint = tvHint;
    this.tvPriceNotice = tvPriceNotice;
    this.tvSummary = tvSummary;
    this.tvUnitPrice = tvUnitPrice;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySelectionBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySelectionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is always false here, so the returned view is the layout root; a given parent only
    // supplies layout params.
    View root = inflater.inflate(R.layout.activity_selection, parent, false);
    // A true attachToParent with a null parent throws from addView.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySelectionBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Lookups run in the order written, so when several ids are absent the exception names the
    // first one, btnPay before ivSelectAllCheck and so on.
    missingId: {
      id = R.id.btnPay;
      Button btnPay = ViewBindings.findChildViewById(rootView, id);
      if (btnPay == null) {
        break missingId;
      }

      id = R.id.ivSelectAllCheck;
      ImageView ivSelectAllCheck = ViewBindings.findChildViewById(rootView, id);
      if (ivSelectAllCheck == null) {
        break missingId;
      }

      // The root is cast after two lookups; a root that is not a LinearLayout throws
      // ClassCastException here only if btnPay and ivSelectAllCheck were both found.
      LinearLayout main = (LinearLayout) rootView;

      id = R.id.rowSelectAll;
      LinearLayout rowSelectAll = ViewBindings.findChildViewById(rootView, id);
      if (rowSelectAll == null) {
        break missingId;
      }

      id = R.id.rvBooks;
      RecyclerView rvBooks = ViewBindings.findChildViewById(rootView, id);
      if (rvBooks == null) {
        break missingId;
      }

      id = R.id.tvAllUnlocked;
      TextView tvAllUnlocked = ViewBindings.findChildViewById(rootView, id);
      if (tvAllUnlocked == null) {
        break missingId;
      }

      id = R.id.tvBack;
      TextView tvBack = ViewBindings.findChildViewById(rootView, id);
      if (tvBack == null) {
        break missingId;
      }

      id = R.id.tvHint;
      TextView tvHint = ViewBindings.findChildViewById(rootView, id);
      if (tvHint == null) {
        break missingId;
      }

      id = R.id.tvPriceNotice;
      TextView tvPriceNotice = ViewBindings.findChildViewById(rootView, id);
      if (tvPriceNotice == null) {
        break missingId;
      }

      id = R.id.tvSummary;
      TextView tvSummary = ViewBindings.findChildViewById(rootView, id);
      if (tvSummary == null) {
        break missingId;
      }

      id = R.id.tvUnitPrice;
      TextView tvUnitPrice = ViewBindings.findChildViewById(rootView, id);
      if (tvUnitPrice == null) {
        break missingId;
      }

      // Every lookup succeeded; the root goes in once as rootView and again as main.
      return new ActivitySelectionBinding((LinearLayout) rootView, btnPay, ivSelectAllCheck, main,
          rowSelectAll, rvBooks, tvAllUnlocked, tvBack, tvHint, tvPriceNotice, tvSummary,
          tvUnitPrice);
    }
    // id still holds the value of the failed lookup; for example, a layout without tvHint yields a
    // message ending in :id/tvHint.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
