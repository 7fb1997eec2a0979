/*
 * Gives typed access to the views of the activity_set_password layout. inflate creates the view
 * tree, adds it to a parent only when asked, and delegates to bind. bind looks up nine child views
 * by id, treats the root itself as main, and returns an instance only after each lookup has
 * succeeded. An absent id ends binding with a NullPointerException that carries the id's resource
 * name.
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

public final class ActivitySetPasswordBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnSavePassword;

  @NonNull
  public final EditText etNewPassword;

  @NonNull
  public final EditText etOldPassword;

  @NonNull
  public final LinearLayout main;

  @NonNull
  public final TextView tvAccountLine;

  @NonNull
  public final TextView tvBack;

  @NonNull
  public final TextView tvLead;

  @NonNull
  public final TextView tvRule;

  @NonNull
  public final TextView tvTip;

  @NonNull
  public final TextView tvTitle;

  /**
   * Private: instances come only from bind, which has already rejected null views.
   */
  private ActivitySetPasswordBinding(@NonNull LinearLayout rootView,
      @NonNull Button btnSavePassword, @NonNull EditText etNewPassword,
      @NonNull EditText etOldPassword, @NonNull LinearLayout main,
      @NonNull TextView tvAccountLine, @NonNull TextView tvBack, @NonNull TextView tvLead,
      @NonNull TextView tvRule, @NonNull TextView tvTip, @NonNull TextView tvTitle) {
    this.rootView = rootView;
    this.btnSavePassword = btnSavePassword;
    this.etNewPassword = etNewPassword;
    this.etOldPassword = etOldPassword;
    this.main = main;
    this.tvAccountLine = tvAccountLine;
    this.tvBack = tvBack;
    this.tvLead = tvLead;
    this.tvRule = tvRule;
    this.tvTip = tvTip;
    this.tvTitle = tvTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySetPasswordBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySetPasswordBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation never attaches here, so root is the layout's own top view and bind can cast it.
    View root = inflater.inflate(R.layout.activity_set_password, parent, false);
    // Requires a non-null parent whenever attachToParent is true.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySetPasswordBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Any break leaves the block with id set to the lookup that failed; completing all steps
    // returns from inside the block, so the throw below runs only on failure.
    missingId: {
      id = R.id.btnSavePassword;
      Button btnSavePassword = ViewBindings.findChildViewById(rootView, id);
      if (btnSavePassword == null) {
        break missingId;
      }

      id = R.id.etNewPassword;
      EditText etNewPassword = ViewBindings.findChildViewById(rootView, id);
      if (etNewPassword == null) {
        break missingId;
      }

      id = R.id.etOldPassword;
      EditText etOldPassword = ViewBindings.findChildViewById(rootView, id);
      if (etOldPassword == null) {
        break missingId;
      }

      // Cast instead of looked up; once btnSavePassword, etNewPassword and etOldPassword are
      // found, a root that is not a LinearLayout throws ClassCastException here.
      LinearLayout main = (LinearLayout) rootView;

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

      id = R.id.tvLead;
      TextView tvLead = ViewBindings.findChildViewById(rootView, id);
      if (tvLead == null) {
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

      id = R.id.tvTitle;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      // The cast root is passed as both rootView and main.
      return new ActivitySetPasswordBinding((LinearLayout) rootView, btnSavePassword, etNewPassword,
          etOldPassword, main, tvAccountLine, tvBack, tvLead, tvRule, tvTip, tvTitle);
    }
    // Example: if every view up to tvRule exists but tvTip does not, id equals R.id.tvTip and the
    // message ends in :id/tvTip.
    String missingId = rootView.getResources().getResourceName(id);
    // Unchecked, so binding a layout that lacks one of these ids fails at once instead of leaving
    // a null field.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
