/*
 * Binds the dialog_server_settings layout to a LinearLayout root, a Button, an EditText and two
 * TextViews, each found by id. Both inflate overloads funnel into bind. bind checks the ids in the
 * order btnProbe, etServerAddress, tvCurrent, tvProbeResult and builds the binding only when all
 * four are present.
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

public final class DialogServerSettingsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnProbe;

  @NonNull
  public final EditText etServerAddress;

  @NonNull
  public final TextView tvCurrent;

  @NonNull
  public final TextView tvProbeResult;

  private DialogServerSettingsBinding(@NonNull LinearLayout rootView, @NonNull Button btnProbe,
      @NonNull EditText etServerAddress, @NonNull TextView tvCurrent,
      @NonNull TextView tvProbeResult) {
    this.rootView = rootView;
    this.btnProbe = btnProbe;
    this.etServerAddress = etServerAddress;
    this.tvCurrent = tvCurrent;
    this.tvProbeResult = tvProbeResult;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogServerSettingsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogServerSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.dialog_server_settings, parent, false);
    // Adding the view after an unattached inflate keeps the returned root as the layout's own
    // LinearLayout, which the cast in bind relies on.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogServerSettingsBinding bind(@NonNull View rootView) {
    // A missing child view breaks out to the exception below.
    int id;
    // On the first null lookup, control leaves this block with id naming that view. For example,
    // if etServerAddress and tvCurrent are both absent, the message reports etServerAddress, since
    // it is checked second.
    missingId: {
      id = R.id.btnProbe;
      Button btnProbe = ViewBindings.findChildViewById(rootView, id);
      if (btnProbe == null) {
        break missingId;
      }

      id = R.id.etServerAddress;
      EditText etServerAddress = ViewBindings.findChildViewById(rootView, id);
      if (etServerAddress == null) {
        break missingId;
      }

      id = R.id.tvCurrent;
      TextView tvCurrent = ViewBindings.findChildViewById(rootView, id);
      if (tvCurrent == null) {
        break missingId;
      }

      id = R.id.tvProbeResult;
      TextView tvProbeResult = ViewBindings.findChildViewById(rootView, id);
      if (tvProbeResult == null) {
        break missingId;
      }

      // The constructor receives the views in parameter order. Adding a view to the layout means
      // adding a field, a constructor parameter and a lookup step here together.
      return new DialogServerSettingsBinding((LinearLayout) rootView, btnProbe, etServerAddress,
          tvCurrent, tvProbeResult);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // A missing view is reported as a NullPointerException carrying the resource name, not as a
    // checked exception, so callers are not forced to handle it.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
