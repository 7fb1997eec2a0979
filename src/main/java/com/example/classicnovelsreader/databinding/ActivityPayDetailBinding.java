/*
 * Binds the activity_pay_detail layout: a LinearLayout root whose child views, among them two
 * ScrollViews, an ImageView, a Button, nested LinearLayouts and many TextViews, are exposed as
 * typed final fields. The inflate methods inflate that layout and hand the root to bind, the
 * single factory that builds instances. bind fetches each required view in a fixed order, stops at
 * the first missing one and throws with its resource name, so a returned binding has no null
 * fields. The root is stored twice, privately as rootView and publicly as main.
 */
package com.example.classicnovelsreader.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.classicnovelsreader.R;

public final class ActivityPayDetailBinding implements ViewBinding {
  /**
   * Returned by getRoot; same reference as main.
   */
  private final LinearLayout rootView;

  public final LinearLayout boxSuccessLogin;

  public final LinearLayout brandBar;

  public final Button btnConfirm;

  public final LinearLayout itemList;

  public final ImageView ivBrand;

  /**
   * Filled with the root view itself, not a child found by id.
   */
  public final LinearLayout main;

  public final LinearLayout rowSuccessAccount;

  /**
   * scrollBody and scrollSuccess are separate fields, and bind requires both to be present under
   * the root at the same time.
   */
  public final ScrollView scrollBody;

  public final ScrollView scrollSuccess;

  public final LinearLayout successItemList;

  public final TextView tvAmount;

  public final TextView tvBack;

  public final TextView tvBrand;

  public final TextView tvFailureText;

  public final TextView tvItemsLabel;

  public final TextView tvItemsSummary;

  public final TextView tvItemsTotal;

  public final TextView tvMockNotice;

  public final TextView tvPeriodValue;

  public final TextView tvSuccessAccount;

  public final TextView tvSuccessAccountHint;

  public final TextView tvSuccessCheck;

  public final TextView tvSuccessExpires;

  public final TextView tvSuccessListLabel;

  public final TextView tvSuccessTotal;

  /**
   * Private; bind is the only caller and passes arguments in the same order it looks the views up,
   * root first.
   */
  private ActivityPayDetailBinding(LinearLayout rootView,
      LinearLayout boxSuccessLogin, LinearLayout brandBar, Button btnConfirm,
      LinearLayout itemList, ImageView ivBrand, LinearLayout main,
      LinearLayout rowSuccessAccount, ScrollView scrollBody,
      ScrollView scrollSuccess, LinearLayout successItemList,
      TextView tvAmount, TextView tvBack, TextView tvBrand,
      TextView tvFailureText, TextView tvItemsLabel, TextView tvItemsSummary,
      TextView tvItemsTotal, TextView tvMockNotice, TextView tvPeriodValue,
      TextView tvSuccessAccount, TextView tvSuccessAccountHint,
      TextView tvSuccessCheck, TextView tvSuccessExpires,
      TextView tvSuccessListLabel, TextView tvSuccessTotal) {
    this.rootView = rootView;
    this.boxSuccessLogin = boxSuccessLogin;
    this.brandBar = brandBar;
    this.btnConfirm = btnConfirm;
    this.itemList = itemList;
    this.ivBrand = ivBrand;
    this.main = main;
    this.rowSuccessAccount = rowSuccessAccount;
    this.scrollBody = scrollBody;
    this.scrollSuccess = scrollSuccess;
    this.successItemList = successItemList;
    this.tvAmount = tvAmount;
    this.tvBack = tvBack;
    this.tvBrand = tvBrand;
    this.tvFailureText = tvFailureText;
    this.tvItemsLabel = tvItemsLabel;
    this.tvItemsSummary = tvItemsSummary;
    this.tvItemsTotal = tvItemsTotal;
    this.tvMockNotice = tvMockNotice;
    this.tvPeriodValue = tvPeriodValue;
    this.tvSuccessAccount = tvSuccessAccount;
    this.tvSuccessAccountHint = tvSuccessAccountHint;
    this.tvSuccessCheck = tvSuccessCheck;
    this.tvSuccessExpires = tvSuccessExpires;
    this.tvSuccessListLabel = tvSuccessListLabel;
    this.tvSuccessTotal = tvSuccessTotal;
  }

  @Override
  public LinearLayout getRoot() {
    // Narrows ViewBinding's View return type to LinearLayout, matching the cast done in bind.
    return rootView;
  }

  public static ActivityPayDetailBinding inflate(LayoutInflater inflater) {
    // Delegates with a null parent and no attach, so the root has no container-derived layout
    // parameters.
    return inflate(inflater, null, false);
  }

  public static ActivityPayDetailBinding inflate(LayoutInflater inflater,
      ViewGroup parent, boolean attachToParent) {
    // attachToRoot is forced to false so inflate returns the layout root instead of the parent,
    // and the explicit addView attaches it when asked. A null parent with attachToParent true
    // fails at addView with NullPointerException.
    View root = inflater.inflate(R.layout.activity_pay_detail, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // Runs after any attach, so a missing view is reported only after the root has already been
    // added to parent.
    return bind(root);
  }

  public static ActivityPayDetailBinding bind(View rootView) {
    int id;
    // Labeled block: any failed check breaks here and skips the return, falling through to the
    // error path below with id left at the failed lookup.
    missingId: {
      id = R.id.boxSuccessLogin;
      LinearLayout boxSuccessLogin = ViewBindings.findChildViewById(rootView, id);
      if (boxSuccessLogin == null) {
        break missingId;
      }

      id = R.id.brandBar;
      LinearLayout brandBar = ViewBindings.findChildViewById(rootView, id);
      if (brandBar == null) {
        break missingId;
      }

      id = R.id.btnConfirm;
      Button btnConfirm = ViewBindings.findChildViewById(rootView, id);
      if (btnConfirm == null) {
        break missingId;
      }

      id = R.id.itemList;
      LinearLayout itemList = ViewBindings.findChildViewById(rootView, id);
      if (itemList == null) {
        break missingId;
      }

      id = R.id.ivBrand;
      ImageView ivBrand = ViewBindings.findChildViewById(rootView, id);
      if (ivBrand == null) {
        break missingId;
      }

      // The cast sits among the lookups, so a root that is not a LinearLayout throws
      // ClassCastException only if the five lookups before it succeed.
      LinearLayout main = (LinearLayout) rootView;

      id = R.id.rowSuccessAccount;
      LinearLayout rowSuccessAccount = ViewBindings.findChildViewById(rootView, id);
      if (rowSuccessAccount == null) {
        break missingId;
      }

      id = R.id.scrollBody;
      ScrollView scrollBody = ViewBindings.findChildViewById(rootView, id);
      if (scrollBody == null) {
        break missingId;
      }

      id = R.id.scrollSuccess;
      ScrollView scrollSuccess = ViewBindings.findChildViewById(rootView, id);
      if (scrollSuccess == null) {
        break missingId;
      }

      id = R.id.successItemList;
      LinearLayout successItemList = ViewBindings.findChildViewById(rootView, id);
      if (successItemList == null) {
        break missingId;
      }

      id = R.id.tvAmount;
      TextView tvAmount = ViewBindings.findChildViewById(rootView, id);
      if (tvAmount == null) {
        break missingId;
      }

      id = R.id.tvBack;
      TextView tvBack = ViewBindings.findChildViewById(rootView, id);
      if (tvBack == null) {
        break missingId;
      }

      id = R.id.tvBrand;
      TextView tvBrand = ViewBindings.findChildViewById(rootView, id);
      if (tvBrand == null) {
        break missingId;
      }

      id = R.id.tvFailureText;
      TextView tvFailureText = ViewBindings.findChildViewById(rootView, id);
      if (tvFailureText == null) {
        break missingId;
      }

      id = R.id.tvItemsLabel;
      TextView tvItemsLabel = ViewBindings.findChildViewById(rootView, id);
      if (tvItemsLabel == null) {
        break missingId;
      }

      id = R.id.tvItemsSummary;
      TextView tvItemsSummary = ViewBindings.findChildViewById(rootView, id);
      if (tvItemsSummary == null) {
        break missingId;
      }

      id = R.id.tvItemsTotal;
      TextView tvItemsTotal = ViewBindings.findChildViewById(rootView, id);
      if (tvItemsTotal == null) {
        break missingId;
      }

      id = R.id.tvMockNotice;
      TextView tvMockNotice = ViewBindings.findChildViewById(rootView, id);
      if (tvMockNotice == null) {
        break missingId;
      }

      id = R.id.tvPeriodValue;
      TextView tvPeriodValue = ViewBindings.findChildViewById(rootView, id);
      if (tvPeriodValue == null) {
        break missingId;
      }

      id = R.id.tvSuccessAccount;
      TextView tvSuccessAccount = ViewBindings.findChildViewById(rootView, id);
      if (tvSuccessAccount == null) {
        break missingId;
      }

      id = R.id.tvSuccessAccountHint;
      TextView tvSuccessAccountHint = ViewBindings.findChildViewById(rootView, id);
      if (tvSuccessAccountHint == null) {
        break missingId;
      }

      id = R.id.tvSuccessCheck;
      TextView tvSuccessCheck = ViewBindings.findChildViewById(rootView, id);
      if (tvSuccessCheck == null) {
        break missingId;
      }

      id = R.id.tvSuccessExpires;
      TextView tvSuccessExpires = ViewBindings.findChildViewById(rootView, id);
      if (tvSuccessExpires == null) {
        break missingId;
      }

      id = R.id.tvSuccessListLabel;
      TextView tvSuccessListLabel = ViewBindings.findChildViewById(rootView, id);
      if (tvSuccessListLabel == null) {
        break missingId;
      }

      id = R.id.tvSuccessTotal;
      TextView tvSuccessTotal = ViewBindings.findChildViewById(rootView, id);
      if (tvSuccessTotal == null) {
        break missingId;
      }

      // Every local passed here survived its null check; the first argument and main are the same
      // object, cast twice.
      return new ActivityPayDetailBinding((LinearLayout) rootView, boxSuccessLogin, brandBar,
          btnConfirm, itemList, ivBrand, main, rowSuccessAccount, scrollBody, scrollSuccess,
          successItemList, tvAmount, tvBack, tvBrand, tvFailureText, tvItemsLabel, tvItemsSummary,
          tvItemsTotal, tvMockNotice, tvPeriodValue, tvSuccessAccount, tvSuccessAccountHint,
          tvSuccessCheck, tvSuccessExpires, tvSuccessListLabel, tvSuccessTotal);
    }
    // Example: with the first four views present but itemList absent, the break happens with id
    // equal to R.id.itemList, and the message is the fixed prefix followed by a name of the form
    // package:id/itemList.
    String missingId = rootView.getResources().getResourceName(id);
    // Thrown from bind, so both inflate overloads propagate it as well.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
