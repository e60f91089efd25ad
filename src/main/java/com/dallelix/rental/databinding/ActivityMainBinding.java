/*
 * Maps the views of the activity_main layout to typed fields. Both inflate() forms inflate the
 * layout unattached and pass its root to bind(). bind() looks up each view by id in turn and calls
 * the private constructor only once all ten are found. A caller either inflates through this class
 * or binds a root it already has, and ends up with one object whose getRoot() is the whole layout.
 * The first id not found stops the search and ends in an exception naming that id.
 */
package com.dallelix.rental.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dallelix.rental.R;

/**
 * Holds the views of activity_main, the scan screen. bind() returns only after every field has
 * been found, so no field is ever null.
 */
public final class ActivityMainBinding implements ViewBinding {
  /**
   * The layout's top view, cast from the root given to bind(); getRoot() returns it.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button buttonCapture;

  @NonNull
  public final Button buttonScan;

  @NonNull
  public final Button buttonSettings;

  @NonNull
  public final Button buttonUpload;

  @NonNull
  public final EditText editOrderQr;

  @NonNull
  public final TextView photoCounter;

  @NonNull
  public final RecyclerView photoRecycler;

  @NonNull
  public final LinearLayout uploadProgressLayout;

  @NonNull
  public final ProgressBar uploadProgressBar;

  @NonNull
  public final TextView uploadProgressText;

  /**
   * Private, so instances come only from bind(), which has already checked every argument for
   * null.
   */
  private ActivityMainBinding(@NonNull LinearLayout rootView, @NonNull Button buttonCapture,
      @NonNull Button buttonScan, @NonNull Button buttonSettings, @NonNull Button buttonUpload,
      @NonNull EditText editOrderQr, @NonNull TextView photoCounter,
      @NonNull RecyclerView photoRecycler, @NonNull LinearLayout uploadProgressLayout,
      @NonNull ProgressBar uploadProgressBar, @NonNull TextView uploadProgressText) {
    this.rootView = rootView;
    this.buttonCapture = buttonCapture;
    this.buttonScan = buttonScan;
    this.buttonSettings = buttonSettings;
    this.buttonUpload = buttonUpload;
    this.editOrderQr = editOrderQr;
    this.photoCounter = photoCounter;
    this.photoRecycler = photoRecycler;
    this.uploadProgressLayout = uploadProgressLayout;
    this.uploadProgressBar = uploadProgressBar;
    this.uploadProgressText = uploadProgressText;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes no parent, so the root is inflated detached and gets no layout parameters from a
    // parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates unattached, using parent only for layout parameters, and adds the root by
    // hand when asked, so both paths end in the same bind().
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // Holds the id being looked up, so after a break it still names the view that was missing.
    int id;
    // Labelled block: each failed lookup breaks out to the error code below it, and only the path
    // where every view was found reaches the return inside.
    missingId: {
      id = R.id.buttonCapture;
      // Searches the root's descendants by id and gives null when none has this id.
      Button buttonCapture = ViewBindings.findChildViewById(rootView, id);
      if (buttonCapture == null) {
        break missingId;
      }

      id = R.id.buttonScan;
      Button buttonScan = ViewBindings.findChildViewById(rootView, id);
      if (buttonScan == null) {
        break missingId;
      }

      id = R.id.buttonSettings;
      Button buttonSettings = ViewBindings.findChildViewById(rootView, id);
      if (buttonSettings == null) {
        break missingId;
      }

      id = R.id.buttonUpload;
      Button buttonUpload = ViewBindings.findChildViewById(rootView, id);
      if (buttonUpload == null) {
        break missingId;
      }

      id = R.id.editOrderQr;
      EditText editOrderQr = ViewBindings.findChildViewById(rootView, id);
      if (editOrderQr == null) {
        break missingId;
      }

      id = R.id.photoCounter;
      TextView photoCounter = ViewBindings.findChildViewById(rootView, id);
      if (photoCounter == null) {
        break missingId;
      }

      id = R.id.photoRecycler;
      RecyclerView photoRecycler = ViewBindings.findChildViewById(rootView, id);
      if (photoRecycler == null) {
        break missingId;
      }

      id = R.id.uploadProgressLayout;
      LinearLayout uploadProgressLayout = ViewBindings.findChildViewById(rootView, id);
      if (uploadProgressLayout == null) {
        break missingId;
      }

      id = R.id.uploadProgressBar;
      ProgressBar uploadProgressBar = ViewBindings.findChildViewById(rootView, id);
      if (uploadProgressBar == null) {
        break missingId;
      }

      id = R.id.uploadProgressText;
      TextView uploadProgressText = ViewBindings.findChildViewById(rootView, id);
      if (uploadProgressText == null) {
        break missingId;
      }

      // The cast holds only while activity_main's root is a LinearLayout; any other root type
      // would throw ClassCastException here.
      return new ActivityMainBinding((LinearLayout) rootView, buttonCapture, buttonScan,
          buttonSettings, buttonUpload, editOrderQr, photoCounter, photoRecycler,
          uploadProgressLayout, uploadProgressBar, uploadProgressText);
    }
    // Turns the numeric id into its resource name for the message, in the form package:id/name,
    // e.g. com.dallelix.rental:id/photoRecycler.
    String missingId = rootView.getResources().getResourceName(id);
    // An unchecked exception, so callers need no try, and a missing view fails at bind time rather
    // than at first use.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
