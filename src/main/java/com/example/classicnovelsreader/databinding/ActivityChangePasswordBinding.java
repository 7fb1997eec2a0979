/*
 * Binds the change-password layout to typed final fields for its button, the four text inputs,
 * three text views and the LinearLayout root. inflate inflates the layout unattached, optionally
 * adds it to a parent and hands the root to bind; bind can also be called on an already inflated
 * view. bind looks up each child by id in order and throws NullPointerException naming the first
 * missing id, so a returned binding has no null field.
 */
package com.example.classicnovelsreader.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.classicnovelsreader.R;

public final class ActivityChangePasswordBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnSubmitChange;

  @NonNull
  public final EditText etNewPassword;

  @NonNull
  public final EditText etNewPasswordAgain;

  @NonNull
  public final EditText etOldPassword;

  @NonNull
  public final EditText etPhone;

  @NonNull
  public final LinearLayout main;

  @NonNull
  public final TextView tvBack;

  @NonNull
  public final TextView tvRule;

  @NonNull
  public final TextView tvTip;

  /**
   * Private; bind passes the views in this exact order, and since four parameters are EditText a
   * swap would compile and bind the wrong input.
   */
  private ActivityChangePasswordBinding(@NonNull LinearLayout rootView,
      @NonNull Button btnSubmitChange, @NonNull EditText etNewPassword,
      @NonNull EditText etNewPasswordAgain, @NonNull EditText etOldPassword,
      @NonNull EditText etPhone, @NonNull LinearLayout main, @NonNull TextView tvBack,
      @NonNull TextView tvRule, @NonNull TextView tvTip) {
    this.rootView = rootView;
    this.btnSubmitChange = btnSubmitChange;
    this.etNewPassword = etNewPassword;
    this.etNewPasswordAgain = etNewPasswordAgain;
    this.etOldPassword = etOldPassword;
    this.etPhone = etPhone;
    this.main = main;
    this.tvBack = tvBack;
    this.tvRule = tvRule;
    this.tvTip = tvTip;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityChangePasswordBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityChangePasswordBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates without attaching so the layout's own root comes back; attaching, when asked for,
    // happens on the next lines and needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_change_password, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityChangePasswordBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    missingId: {
      id = R.id.btnSubmitChange;
      Button btnSubmitChange = ViewBindings.findChildViewById(rootView, id);
      if (btnSubmitChange == null) {
        break missingId;
      }

      id = R.id.etNewPassword;
      EditText etNewPassword = ViewBindings.findChildViewById(rootView, id);
      if (etNewPassword == null) {
        break missingId;
      }

      id = R.id.etNewPasswordAgain;
      EditText etNewPasswordAgain = ViewBindings.findChildViewById(rootView, id);
      if (etNewPasswordAgain == null) {
        break missingId;
      }

      id = R.id.etOldPassword;
      EditText etOldPassword = ViewBindings.findChildViewById(rootView, id);
      if (etOldPassword == null) {
        break missingId;
      }

      id = R.id.etPhone;
      EditText etPhone = ViewBindings.findChildViewById(rootView, id);
      if (etPhone == null) {
        break missingId;
      }

      // main is the root itself, cast rather than looked up; a root that is not a LinearLayout
      // fails here with ClassCastException.
      LinearLayout main = (LinearLayout) rootView;

      id = R.id.tvBack;
      TextView tvBack = ViewBindings.findChildViewById(rootView, id);
      if (tvBack == null) {
        break missingId;
      }

      id = R.id.tvRule;
      TextView tvRule = ViewBindings.findChildViewById(rootView, id);
      if (tvRule == null) {
        break missingId;
      }

      id = R.id.tvTip;
      TextView tvTip = ViewBindings.findChildViewById(rootView, id);
      if (tvTip == null) {
        break missingId;
      }

      // Reached only after all eight id lookups succeed; the root is cast again for the field
      // returned by getRoot.
      return new ActivityChangePasswordBinding((LinearLayout) rootView, btnSubmitChange,
          etNewPassword, etNewPasswordAgain, etOldPassword, etPhone, main, tvBack, tvRule, tvTip);
    }
    // id still holds the first lookup that returned null, so the message names exactly that view's
    // resource.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
