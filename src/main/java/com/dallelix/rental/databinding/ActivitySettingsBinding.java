/*
 * Maps activity_settings to typed fields. Both inflate() forms inflate the layout unattached and
 * pass the root to bind(). bind() looks up buttonSave and editServerUrl by id and constructs the
 * binding only when both exist. If either is missing, bind() throws with that view's resource
 * name.
 */
package com.dallelix.rental.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dallelix.rental.R;

/**
 * Holds the views of activity_settings. bind() returns only after both fields have been found, so
 * neither is ever null.
 */
public final class ActivitySettingsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button buttonSave;

  @NonNull
  public final EditText editServerUrl;

  /**
   * Private: instances come only from bind(), after both lookups have succeeded.
   */
  private ActivitySettingsBinding(@NonNull LinearLayout rootView, @NonNull Button buttonSave,
      @NonNull EditText editServerUrl) {
    this.rootView = rootView;
    this.buttonSave = buttonSave;
    this.editServerUrl = editServerUrl;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes no parent, so the root is inflated detached and gets no layout parameters from a
    // parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_settings, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySettingsBinding bind(@NonNull View rootView) {
    int id;
    // A missing view breaks out of this block with id still set to it; only a complete set of
    // views reaches the return.
    missingId: {
      id = R.id.buttonSave;
      Button buttonSave = ViewBindings.findChildViewById(rootView, id);
      if (buttonSave == null) {
        break missingId;
      }

      id = R.id.editServerUrl;
      EditText editServerUrl = ViewBindings.findChildViewById(rootView, id);
      if (editServerUrl == null) {
        break missingId;
      }

      // The cast succeeds only while the layout's root is a LinearLayout.
      return new ActivitySettingsBinding((LinearLayout) rootView, buttonSave, editServerUrl);
    }
    // getResourceName gives package:id/name, e.g. com.dallelix.rental:id/editServerUrl.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
