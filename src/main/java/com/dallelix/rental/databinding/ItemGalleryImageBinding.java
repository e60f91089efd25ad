/*
 * Maps one gallery row's layout to typed fields. inflate() inflates item_gallery_image unattached,
 * adds it to the parent only when asked, and passes the root to bind(). bind() finds the three
 * ImageViews by id in a fixed order and builds the binding only if all of them are there. Unlike
 * the two activity bindings, this class offers only the three-argument inflate().
 */
package com.dallelix.rental.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dallelix.rental.R;

/**
 * Holds the views of one item_gallery_image row: the thumbnail, its delete control and its drag
 * handle. All three are found before construction, so none is ever null.
 */
public final class ItemGalleryImageBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageView buttonDelete;

  @NonNull
  public final ImageView dragHandle;

  @NonNull
  public final ImageView imageThumb;

  /**
   * Private: instances come only from bind(), after all three lookups have succeeded.
   */
  private ItemGalleryImageBinding(@NonNull FrameLayout rootView, @NonNull ImageView buttonDelete,
      @NonNull ImageView dragHandle, @NonNull ImageView imageThumb) {
    this.rootView = rootView;
    this.buttonDelete = buttonDelete;
    this.dragHandle = dragHandle;
    this.imageThumb = imageThumb;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemGalleryImageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating against the parent with attachToParent false lets the parent supply layout
    // parameters without adding the row; ImageGalleryAdapter passes false.
    View root = inflater.inflate(R.layout.item_gallery_image, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemGalleryImageBinding bind(@NonNull View rootView) {
    int id;
    // The lookup order decides which missing view is reported: if buttonDelete and imageThumb were
    // both absent, the message would name buttonDelete.
    missingId: {
      id = R.id.buttonDelete;
      ImageView buttonDelete = ViewBindings.findChildViewById(rootView, id);
      if (buttonDelete == null) {
        break missingId;
      }

      id = R.id.dragHandle;
      ImageView dragHandle = ViewBindings.findChildViewById(rootView, id);
      if (dragHandle == null) {
        break missingId;
      }

      id = R.id.imageThumb;
      ImageView imageThumb = ViewBindings.findChildViewById(rootView, id);
      if (imageThumb == null) {
        break missingId;
      }

      // The root must be a FrameLayout for this cast to succeed.
      return new ItemGalleryImageBinding((FrameLayout) rootView, buttonDelete, dragHandle,
          imageThumb);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
