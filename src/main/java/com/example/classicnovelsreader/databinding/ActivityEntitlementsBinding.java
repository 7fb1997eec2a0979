/*
 * Wraps the activity_entitlements layout so callers reach its named child views through typed
 * final fields. Both inflate overloads end in bind, which can also take an already inflated root,
 * and bind is the only way to obtain an instance. bind fetches the required views in a fixed order
 * and stops at the first one absent, turning its id into a named error, so a returned binding
 * holds no null fields. The root must itself be a LinearLayout, and it fills both rootView and
 * main.
 */
package com.example.classicnovelsreader.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.classicnovelsreader.R;

public final class ActivityEntitlementsBinding implements ViewBinding {
  private final LinearLayout rootView;

  public final Button btnBackBottom;

  public final Button btnEmptyGo;

  public final LinearLayout layoutEmpty;

  /**
   * Not a looked-up child: bind fills it with the root view itself, cast to LinearLayout, so it is
   * the same object as rootView.
   */
  public final LinearLayout main;

  public final RecyclerView rvEntitlements;

  public final TextView tvAccountLine;

  public final TextView tvBack;

  public final TextView tvEmptyHint;

  public final TextView tvFooter;

  public final TextView tvGoSignIn;

  public final TextView tvStatusHint;

  public final TextView tvSummary;

  /**
   * Private so that every instance has passed the null checks in bind.
   */
  private ActivityEntitlementsBinding(LinearLayout rootView, Button btnBackBottom,
      Button btnEmptyGo, LinearLayout layoutEmpty, LinearLayout main,
      RecyclerView rvEntitlements, TextView tvAccountLine, TextView tvBack,
      TextView tvEmptyHint, TextView tvFooter, TextView tvGoSignIn,
      TextView tvStatusHint, TextView tvSummary) {
    this.rootView = rootView;
    this.btnBackBottom = btnBackBottom;
    this.btnEmptyGo = btnEmptyGo;
    this.layoutEmpty = layoutEmpty;
    this.main = main;
    this.rvEntitlements = rvEntitlements;
    this.tvAccountLine = tvAccountLine;
    this.tvBack = tvBack;
    this.tvEmptyHint = tvEmptyHint;
    this.tvFooter = tvFooter;
    this.tvGoSignIn = tvGoSignIn;
    this.tvStatusHint = tvStatusHint;
    this.tvSummary = tvSummary;
  }

  @Override
  public LinearLayout getRoot() {
    return rootView;
  }

  public static ActivityEntitlementsBinding inflate(LayoutInflater inflater) {
    // With no parent, the inflated root gets no layout parameters from a container and is never
    // attached.
    return inflate(inflater, null, false);
  }

  public static ActivityEntitlementsBinding inflate(LayoutInflater inflater,
      ViewGroup parent, boolean attachToParent) {
    // False is passed even when attachToParent is true so the inflater returns the layout root
    // rather than the parent. The addView below needs a non-null parent whenever attachToParent is
    // true.
    View root = inflater.inflate(R.layout.activity_entitlements, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static ActivityEntitlementsBinding bind(View rootView) {
    int id;
    // Each lookup stores its id before searching, so on a break id still names the view that was
    // not found; only the first gap in this order is reported.
    missingId: {
      id = R.id.btnBackBottom;
      Button btnBackBottom = ViewBindings.findChildViewById(rootView, id);
      if (btnBackBottom == null) {
        break missingId;
      }

      id = R.id.btnEmptyGo;
      Button btnEmptyGo = ViewBindings.findChildViewById(rootView, id);
      if (btnEmptyGo == null) {
        break missingId;
      }

      id = R.id.layoutEmpty;
      LinearLayout layoutEmpty = ViewBindings.findChildViewById(rootView, id);
      if (layoutEmpty == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the root is not a LinearLayout, but only after the
      // three lookups above succeed.
      LinearLayout main = (LinearLayout) rootView;

      id = R.id.rvEntitlements;
      RecyclerView rvEntitlements = ViewBindings.findChildViewById(rootView, id);
      if (rvEntitlements == null) {
        break missingId;
      }

      id = R.id.tvAccountLine;
      TextView tvAccountLine = ViewBindings.findChildViewById(rootView, id);
      if (tvAccountLine == null) {
        break missingId;
      }

      id = R.id.tvBack;
      TextView tvBack = ViewBindings.findChildViewById(rootView, id);
      if (tvBack == null) {
        break missingId;
      }

      id = R.id.tvEmptyHint;
      TextView tvEmptyHint = ViewBindings.findChildViewById(rootView, id);
      if (tvEmptyHint == null) {
        break missingId;
      }

      id = R.id.tvFooter;
      TextView tvFooter = ViewBindings.findChildViewById(rootView, id);
      if (tvFooter == null) {
        break missingId;
      }

      id = R.id.tvGoSignIn;
      TextView tvGoSignIn = ViewBindings.findChildViewById(rootView, id);
      if (tvGoSignIn == null) {
        break missingId;
      }

      id = R.id.tvStatusHint;
      TextView tvStatusHint = ViewBindings.findChildViewById(rootView, id);
      if (tvStatusHint == null) {
        break missingId;
      }

      id = R.id.tvSummary;
      TextView tvSummary = ViewBindings.findChildViewById(rootView, id);
      if (tvSummary == null) {
        break missingId;
      }

      return new ActivityEntitlementsBinding((LinearLayout) rootView, btnBackBottom, btnEmptyGo,
          layoutEmpty, main, rvEntitlements, tvAccountLine, tvBack, tvEmptyHint, tvFooter,
          tvGoSignIn, tvStatusHint, tvSummary);
    }
    // Reached only by a break. Example: if tvFooter alone is absent, id is R.id.tvFooter here and
    // the message ends with a name of the form package:id/tvFooter.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
