/*
 * Binds the activity_main layout, giving typed final fields for its child views and the root.
 * Instances come only from bind, either directly on an existing root or after an inflate method
 * has inflated activity_main. Every view but tvShelfEmpty is required: bind stops at the first
 * required one missing and throws with that view's resource name. tvShelfEmpty is fetched without
 * a check and may be left null, so callers must test it before use.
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

public final class ActivityMainBinding implements ViewBinding {
  private final LinearLayout rootView;

  public final Button btnAbout;

  public final Button btnBuy;

  public final Button btnExit;

  public final Button btnSettings;

  /**
   * Set by bind to the root itself rather than a child, so it and getRoot return the same
   * LinearLayout.
   */
  public final LinearLayout main;

  public final RecyclerView recyclerViewBooks;

  public final LinearLayout rowAccount;

  public final TextView tvAccount;

  public final TextView tvAccountAction;

  public final TextView tvHomeTitle;

  // Optional view; may be null when the layout variant lacks it
  public final TextView tvShelfEmpty;

  /**
   * Only tvShelfEmpty may be null here; bind has already checked the others.
   */
  private ActivityMainBinding(LinearLayout rootView, Button btnAbout, Button btnBuy,
      Button btnExit, Button btnSettings, LinearLayout main,
      RecyclerView recyclerViewBooks, LinearLayout rowAccount, TextView tvAccount,
      TextView tvAccountAction, TextView tvHomeTitle, TextView tvShelfEmpty) {
    this.rootView = rootView;
    this.btnAbout = btnAbout;
    this.btnBuy = btnBuy;
    this.btnExit = btnExit;
    this.btnSettings = btnSettings;
    this.main = main;
    this.recyclerViewBooks = recyclerViewBooks;
    this.rowAccount = rowAccount;
    this.tvAccount = tvAccount;
    this.tvAccountAction = tvAccountAction;
    this.tvHomeTitle = tvHomeTitle;
    this.tvShelfEmpty = tvShelfEmpty;
  }

  @Override
  public LinearLayout getRoot() {
    return rootView;
  }

  public static ActivityMainBinding inflate(LayoutInflater inflater) {
    // Inflates without a parent, leaving the root detached.
    return inflate(inflater, null, false);
  }

  public static ActivityMainBinding inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    // The inflater is told not to attach so it returns the layout root itself. Attaching happens
    // just below and throws NullPointerException if attachToParent is true while parent is null.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static ActivityMainBinding bind(View rootView) {
    int id;
    // id is updated before each required lookup, so a break leaves it holding the id that failed,
    // for example R.id.tvAccount when only tvAccount is absent.
    missingId: {
      id = R.id.btnAbout;
      Button btnAbout = ViewBindings.findChildViewById(rootView, id);
      if (btnAbout == null) {
        break missingId;
      }

      id = R.id.btnBuy;
      Button btnBuy = ViewBindings.findChildViewById(rootView, id);
      if (btnBuy == null) {
        break missingId;
      }

      id = R.id.btnExit;
      Button btnExit = ViewBindings.findChildViewById(rootView, id);
      if (btnExit == null) {
        break missingId;
      }

      id = R.id.btnSettings;
      Button btnSettings = ViewBindings.findChildViewById(rootView, id);
      if (btnSettings == null) {
        break missingId;
      }

      // Throws ClassCastException when the root view is not a LinearLayout.
      LinearLayout main = (LinearLayout) rootView;

      id = R.id.recyclerViewBooks;
      RecyclerView recyclerViewBooks = ViewBindings.findChildViewById(rootView, id);
      if (recyclerViewBooks == null) {
        break missingId;
      }

      id = R.id.rowAccount;
      LinearLayout rowAccount = ViewBindings.findChildViewById(rootView, id);
      if (rowAccount == null) {
        break missingId;
      }

      id = R.id.tvAccount;
      TextView tvAccount = ViewBindings.findChildViewById(rootView, id);
      if (tvAccount == null) {
        break missingId;
      }

      id = R.id.tvAccountAction;
      TextView tvAccountAction = ViewBindings.findChildViewById(rootView, id);
      if (tvAccountAction == null) {
        break missingId;
      }

      id = R.id.tvHomeTitle;
      TextView tvHomeTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvHomeTitle == null) {
        break missingId;
      }

      // No break here and id is not reassigned, so a missing tvShelfEmpty never reaches the error
      // path and the field is stored as null.
      TextView tvShelfEmpty = ViewBindings.findChildViewById(rootView, R.id.tvShelfEmpty);

      return new ActivityMainBinding((LinearLayout) rootView, btnAbout, btnBuy, btnExit, btnSettings,
          main, recyclerViewBooks, rowAccount, tvAccount, tvAccountAction, tvHomeTitle,
          tvShelfEmpty);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
