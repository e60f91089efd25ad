/*
 * Holds typed references to the five text fields of one local-record item, whose root is a
 * MaterialCardView. Either inflate overload creates the item view and passes its root to bind.
 * bind resolves each TextView by ID and fails on the first one it cannot find, so a returned
 * binding always has every field set.
 */
package com.dallelix.rental.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;
import com.dallelix.rental.R;

public final class ItemLocalRecordBinding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final TextView textInfo;

  @NonNull
  public final TextView textPhotoCount;

  @NonNull
  public final TextView textSyncStatus;

  @NonNull
  public final TextView textTimestamp;

  @NonNull
  public final TextView textWaybill;

  private ItemLocalRecordBinding(@NonNull MaterialCardView rootView, @NonNull TextView textInfo,
      @NonNull TextView textPhotoCount, @NonNull TextView textSyncStatus,
      @NonNull TextView textTimestamp, @NonNull TextView textWaybill) {
    this.rootView = rootView;
    this.textInfo = textInfo;
    this.textPhotoCount = textPhotoCount;
    this.textSyncStatus = textSyncStatus;
    this.textTimestamp = textTimestamp;
    this.textWaybill = textWaybill;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemLocalRecordBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemLocalRecordBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false returns the item's own root instead of the parent, yet lets a non-null parent
    // give it layout parameters; calling with attachToParent true and a null parent throws at
    // addView.
    View root = inflater.inflate(R.layout.item_local_record, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemLocalRecordBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each lookup searches the descendants of rootView, and a null result skips the return and
    // jumps to the throw, where id names the failed view. Checks run in field order, so if both
    // textTimestamp and textWaybill are absent, only textTimestamp is reported.
    missingId: {
      id = R.id.textInfo;
      TextView textInfo = ViewBindings.findChildViewById(rootView, id);
      if (textInfo == null) {
        break missingId;
      }

      id = R.id.textPhotoCount;
      TextView textPhotoCount = ViewBindings.findChildViewById(rootView, id);
      if (textPhotoCount == null) {
        break missingId;
      }

      id = R.id.textSyncStatus;
      TextView textSyncStatus = ViewBindings.findChildViewById(rootView, id);
      if (textSyncStatus == null) {
        break missingId;
      }

      id = R.id.textTimestamp;
      TextView textTimestamp = ViewBindings.findChildViewById(rootView, id);
      if (textTimestamp == null) {
        break missingId;
      }

      id = R.id.textWaybill;
      TextView textWaybill = ViewBindings.findChildViewById(rootView, id);
      if (textWaybill == null) {
        break missingId;
      }

      // rootView must be a MaterialCardView, otherwise this cast throws ClassCastException instead
      // of the NullPointerException used for absent children.
      return new ItemLocalRecordBinding((MaterialCardView) rootView, textInfo, textPhotoCount,
          textSyncStatus, textTimestamp, textWaybill);
    }
    // getResourceName turns the numeric ID into its readable resource name, so the error message
    // shows which layout entry was not found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
