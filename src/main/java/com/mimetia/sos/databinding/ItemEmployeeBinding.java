/*
 * Binds the item_employee layout, which has a CardView root, to nine child views: four
 * MaterialButtons, an ImageView and four TextViews. Creation runs from inflate to bind to the
 * private constructor, so an instance exists only once every lookup has found its view, and all
 * public fields are then non-null. Lookups run in declaration order and stop at the first gap,
 * which bind reports as a NullPointerException carrying that view's resource name.
 */
package com.mimetia.sos.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.mimetia.sos.R;

public final class ItemEmployeeBinding implements ViewBinding {
  @NonNull
  private final CardView rootView;

  @NonNull
  public final MaterialButton btnCard;

  @NonNull
  public final MaterialButton btnDelete;

  @NonNull
  public final MaterialButton btnDetails;

  @NonNull
  public final MaterialButton btnEdit;

  @NonNull
  public final ImageView ivPhoto;

  @NonNull
  public final TextView tvIdNumber;

  @NonNull
  public final TextView tvInactive;

  @NonNull
  public final TextView tvJob;

  @NonNull
  public final TextView tvName;

  private ItemEmployeeBinding(@NonNull CardView rootView, @NonNull MaterialButton btnCard,
      @NonNull MaterialButton btnDelete, @NonNull MaterialButton btnDetails,
      @NonNull MaterialButton btnEdit, @NonNull ImageView ivPhoto, @NonNull TextView tvIdNumber,
      @NonNull TextView tvInactive, @NonNull TextView tvJob, @NonNull TextView tvName) {
    this.rootView = rootView;
    this.btnCard = btnCard;
    this.btnDelete = btnDelete;
    this.btnDetails = btnDetails;
    this.btnEdit = btnEdit;
    this.ivPhoto = ivPhoto;
    this.tvIdNumber = tvIdNumber;
    this.tvInactive = tvInactive;
    this.tvJob = tvJob;
    this.tvName = tvName;
  }

  @Override
  @NonNull
  public CardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemEmployeeBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the inflated root gets no layout params from a parent and is not attached
    // anywhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemEmployeeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated with parent but with false, so the result is the card and not parent. addView below
    // does the attaching when asked, and parent must then be non-null.
    View root = inflater.inflate(R.layout.item_employee, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Accepts any view whose subtree holds the nine IDs, as long as the root itself is a CardView.
   */
  @NonNull
  public static ItemEmployeeBinding bind(@NonNull View rootView) {
    // Look up each required child view; leave the block at the first one that is missing.
    int id;
    // id outlives the block so that the failure path can report which lookup broke out. With
    // ivPhoto missing, the four buttons are found and the break happens at the fifth lookup.
    missingId: {
      id = R.id.btnCard;
      MaterialButton btnCard = ViewBindings.findChildViewById(rootView, id);
      if (btnCard == null) {
        break missingId;
      }

      id = R.id.btnDelete;
      MaterialButton btnDelete = ViewBindings.findChildViewById(rootView, id);
      if (btnDelete == null) {
        break missingId;
      }

      id = R.id.btnDetails;
      MaterialButton btnDetails = ViewBindings.findChildViewById(rootView, id);
      if (btnDetails == null) {
        break missingId;
      }

      id = R.id.btnEdit;
      MaterialButton btnEdit = ViewBindings.findChildViewById(rootView, id);
      if (btnEdit == null) {
        break missingId;
      }

      id = R.id.ivPhoto;
      ImageView ivPhoto = ViewBindings.findChildViewById(rootView, id);
      if (ivPhoto == null) {
        break missingId;
      }

      id = R.id.tvIdNumber;
      TextView tvIdNumber = ViewBindings.findChildViewById(rootView, id);
      if (tvIdNumber == null) {
        break missingId;
      }

      id = R.id.tvInactive;
      TextView tvInactive = ViewBindings.findChildViewById(rootView, id);
      if (tvInactive == null) {
        break missingId;
      }

      id = R.id.tvJob;
      TextView tvJob = ViewBindings.findChildViewById(rootView, id);
      if (tvJob == null) {
        break missingId;
      }

      id = R.id.tvName;
      TextView tvName = ViewBindings.findChildViewById(rootView, id);
      if (tvName == null) {
        break missingId;
      }

      // Reached only after all nine lookups succeed.
      return new ItemEmployeeBinding((CardView) rootView, btnCard, btnDelete, btnDetails, btnEdit,
          ivPhoto, tvIdNumber, tvInactive, tvJob, tvName);
    }
    // getResourceName gives a readable name for the failing ID, which goes into the exception
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
