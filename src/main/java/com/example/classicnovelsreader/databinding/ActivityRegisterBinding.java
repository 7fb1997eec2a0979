/*
 * Wraps the activity_register layout in a typed object, so callers reach its views through fields
 * instead of repeated id lookups. Either inflate method builds the view tree and hands it to bind,
 * which can also be called directly on a tree inflated elsewhere. bind looks up each required
 * child in a fixed order and stops at the first one it cannot find. It then throws with that
 * view's resource name, so an instance exists only when every reference it holds is filled.
 */
package com.example.classicnovelsreader.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.classicnovelsreader.R;

/**
 * Holds direct references to the views of the activity_register layout. Every field is non-null
 * because an instance is only built once bind has found all twenty-two child views. The layout
 * must therefore keep each of these ids, in every variant, or binding throws.
 */
public final class ActivityRegisterBinding implements ViewBinding {
  /**
   * The root passed to bind, kept private and exposed through getRoot; it is the same object as
   * main.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnBack;

  @NonNull
  public final Button btnChangePassword;

  @NonNull
  public final Button btnEntitlements;

  @NonNull
  public final Button btnLoginMode;

  @NonNull
  public final Button btnPassword;

  @NonNull
  public final Button btnSendCode;

  @NonNull
  public final Button btnSignOut;

  @NonNull
  public final Button btnSubmit;

  @NonNull
  public final EditText etCode;

  @NonNull
  public final EditText etLoginPassword;

  @NonNull
  public final EditText etPhone;

  @NonNull
  public final EditText etSetPassword;

  @NonNull
  public final LinearLayout groupSignedIn;

  @NonNull
  public final LinearLayout groupSignedOut;

  /**
   * Not looked up by id: bind fills it with the root view itself, so it can never be the cause of
   * the missing-view exception.
   */
  @NonNull
  public final LinearLayout main;

  @NonNull
  public final LinearLayout rowCode;

  @NonNull
  public final ScrollView scrollRegister;

  @NonNull
  public final TextView tvBack;

  @NonNull
  public final TextView tvLegal;

  @NonNull
  public final TextView tvSetPasswordRule;

  @NonNull
  public final TextView tvSignedBooks;

  @NonNull
  public final TextView tvSignedPhone;

  @NonNull
  public final TextView tvTip;

  /**
   * Private, so bind is the sole way to build an instance; each argument arriving here has either
   * passed a null check or is the root itself.
   */
  private ActivityRegisterBinding(@NonNull LinearLayout rootView, @NonNull Button btnBack,
      @NonNull Button btnChangePassword, @NonNull Button btnEntitlements,
      @NonNull Button btnLoginMode, @NonNull Button btnPassword, @NonNull Button btnSendCode,
      @NonNull Button btnSignOut, @NonNull Button btnSubmit, @NonNull EditText etCode,
      @NonNull EditText etLoginPassword, @NonNull EditText etPhone, @NonNull EditText etSetPassword,
      @NonNull LinearLayout groupSignedIn, @NonNull LinearLayout groupSignedOut,
      @NonNull LinearLayout main, @NonNull LinearLayout rowCode, @NonNull ScrollView scrollRegister,
      @NonNull TextView tvBack, @NonNull TextView tvLegal, @NonNull TextView tvSetPasswordRule,
      @NonNull TextView tvSignedBooks, @NonNull TextView tvSignedPhone, @NonNull TextView tvTip) {
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.btnChangePassword = btnChangePassword;
    this.btnEntitlements = btnEntitlements;
    this.btnLoginMode = btnLoginMode;
    this.btnPassword = btnPassword;
    this.btnSendCode = btnSendCode;
    this.btnSignOut = btnSignOut;
    this.btnSubmit = btnSubmit;
    this.etCode = etCode;
    this.etLoginPassword = etLoginPassword;
    this.etPhone = etPhone;
    this.etSetPassword = etSetPassword;
    this.groupSignedIn = groupSignedIn;
    this.groupSignedOut = groupSignedOut;
    this.main = main;
    this.rowCode = rowCode;
    this.scrollRegister = scrollRegister;
    this.tvBack = tvBack;
    this.tvLegal = tvLegal;
    this.tvSetPasswordRule = tvSetPasswordRule;
    this.tvSignedBooks = tvSignedBooks;
    this.tvSignedPhone = tvSignedPhone;
    this.tvTip = tvTip;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    // Returns LinearLayout rather than View, so callers can use the root's concrete type, for
    // example when passing it to setContentView, without a cast.
    return rootView;
  }

  @NonNull
  public static ActivityRegisterBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent; the root's layout attributes that depend on a container are
    // therefore not turned into layout params until the view is added somewhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityRegisterBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passes the parent so the inflater can build matching layout params, but always with attach
    // false, so the returned view is the layout root rather than the parent; attaching is done
    // below by hand.
    View root = inflater.inflate(R.layout.activity_register, parent, false);
    // When attachToParent is true the parent must be non-null, since addView is called on it
    // directly.
    if (attachToParent) {
      parent.addView(root);
    }
    // Binding runs after attaching, so a failed lookup throws with the root already added to the
    // parent.
    return bind(root);
  }

  @NonNull
  public static ActivityRegisterBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // The labeled block lets every failed lookup jump to the single throw after it; the block's
    // last statement returns, so the throw is reached only through a break.
    missingId: {
      // id is reassigned before each lookup so that, after a break, it still names the view that
      // was not found.
      id = R.id.btnBack;
      // findChildViewById searches the views below rootView for this id; a null result means the
      // tree has no such descendant.
      Button btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btnChangePassword;
      Button btnChangePassword = ViewBindings.findChildViewById(rootView, id);
      if (btnChangePassword == null) {
        break missingId;
      }

      id = R.id.btnEntitlements;
      Button btnEntitlements = ViewBindings.findChildViewById(rootView, id);
      if (btnEntitlements == null) {
        break missingId;
      }

      id = R.id.btnLoginMode;
      Button btnLoginMode = ViewBindings.findChildViewById(rootView, id);
      if (btnLoginMode == null) {
        break missingId;
      }

      id = R.id.btnPassword;
      Button btnPassword = ViewBindings.findChildViewById(rootView, id);
      if (btnPassword == null) {
        break missingId;
      }

      id = R.id.btnSendCode;
      Button btnSendCode = ViewBindings.findChildViewById(rootView, id);
      if (btnSendCode == null) {
        break missingId;
      }

      id = R.id.btnSignOut;
      Button btnSignOut = ViewBindings.findChildViewById(rootView, id);
      if (btnSignOut == null) {
        break missingId;
      }

      id = R.id.btnSubmit;
      Button btnSubmit = ViewBindings.findChildViewById(rootView, id);
      if (btnSubmit == null) {
        break missingId;
      }

      id = R.id.etCode;
      EditText etCode = ViewBindings.findChildViewById(rootView, id);
      if (etCode == null) {
        break missingId;
      }

      id = R.id.etLoginPassword;
      EditText etLoginPassword = ViewBindings.findChildViewById(rootView, id);
      if (etLoginPassword == null) {
        break missingId;
      }

      id = R.id.etPhone;
      EditText etPhone = ViewBindings.findChildViewById(rootView, id);
      if (etPhone == null) {
        break missingId;
      }

      id = R.id.etSetPassword;
      EditText etSetPassword = ViewBindings.findChildViewById(rootView, id);
      if (etSetPassword == null) {
        break missingId;
      }

      id = R.id.groupSignedIn;
      LinearLayout groupSignedIn = ViewBindings.findChildViewById(rootView, id);
      if (groupSignedIn == null) {
        break missingId;
      }

      id = R.id.groupSignedOut;
      LinearLayout groupSignedOut = ViewBindings.findChildViewById(rootView, id);
      if (groupSignedOut == null) {
        break missingId;
      }

      // The root is cast, not looked up; if the layout's top element is not a LinearLayout this
      // throws ClassCastException, but only after the fourteen lookups above have succeeded.
      LinearLayout main = (LinearLayout) rootView;

      id = R.id.rowCode;
      LinearLayout rowCode = ViewBindings.findChildViewById(rootView, id);
      if (rowCode == null) {
        break missingId;
      }

      id = R.id.scrollRegister;
      ScrollView scrollRegister = ViewBindings.findChildViewById(rootView, id);
      if (scrollRegister == null) {
        break missingId;
      }

      id = R.id.tvBack;
      TextView tvBack = ViewBindings.findChildViewById(rootView, id);
      if (tvBack == null) {
        break missingId;
      }

      id = R.id.tvLegal;
      TextView tvLegal = ViewBindings.findChildViewById(rootView, id);
      if (tvLegal == null) {
        break missingId;
      }

      id = R.id.tvSetPasswordRule;
      TextView tvSetPasswordRule = ViewBindings.findChildViewById(rootView, id);
      if (tvSetPasswordRule == null) {
        break missingId;
      }

      id = R.id.tvSignedBooks;
      TextView tvSignedBooks = ViewBindings.findChildViewById(rootView, id);
      if (tvSignedBooks == null) {
        break missingId;
      }

      id = R.id.tvSignedPhone;
      TextView tvSignedPhone = ViewBindings.findChildViewById(rootView, id);
      if (tvSignedPhone == null) {
        break missingId;
      }

      id = R.id.tvTip;
      TextView tvTip = ViewBindings.findChildViewById(rootView, id);
      if (tvTip == null) {
        break missingId;
      }

      // Reached only when every lookup returned non-null; the root goes in twice, as rootView and
      // as main.
      return new ActivityRegisterBinding((LinearLayout) rootView, btnBack, btnChangePassword,
          btnEntitlements, btnLoginMode, btnPassword, btnSendCode, btnSignOut, btnSubmit, etCode,
          etLoginPassword, etPhone, etSetPassword, groupSignedIn, groupSignedOut, main, rowCode,
          scrollRegister, tvBack, tvLegal, tvSetPasswordRule, tvSignedBooks, tvSignedPhone, tvTip);
    }
    // Turns the numeric id into a readable name; for example, if btnBack and btnChangePassword are
    // found but btnEntitlements is not, id still holds R.id.btnEntitlements and the message ends
    // in the package name followed by :id/btnEntitlements.
    String missingId = rootView.getResources().getResourceName(id);
    // An unchecked exception, so an absent view fails at bind time rather than later when a field
    // is first used.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
