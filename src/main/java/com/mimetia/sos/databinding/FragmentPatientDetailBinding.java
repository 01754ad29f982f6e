/*
 * Gives typed access to the views of the fragment_patient_detail layout: the action buttons, the
 * three containers and the text views. Each inflate overload builds the tree from the layout and
 * passes its root to bind. bind searches for every required view under that root in a fixed order,
 * and calls the private constructor only when none is missing. On the first missing view it
 * throws, so the binding never exposes a null field, and it keeps no state beyond these final
 * references.
 */
package com.mimetia.sos.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.mimetia.sos.R;

/**
 * Implements ViewBinding so generic code can get the root through getRoot, while screen code uses
 * the public fields.
 */
public final class FragmentPatientDetailBinding implements ViewBinding {
  /**
   * Private and reached only through getRoot; bind casts its argument to LinearLayout before
   * storing it here.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * Every public field is final and set once by the private constructor, which bind calls only
   * after all lookups succeed, so none is ever null.
   */
  @NonNull
  public final MaterialButton btnAddEquipment;

  @NonNull
  public final MaterialButton btnBack;

  @NonNull
  public final MaterialButton btnDelete;

  @NonNull
  public final MaterialButton btnEdit;

  @NonNull
  public final MaterialButton btnNewPromissory;

  @NonNull
  public final MaterialButton btnViewInvoice;

  @NonNull
  public final LinearLayout containerEquipment;

  @NonNull
  public final LinearLayout containerPatientInfo;

  @NonNull
  public final LinearLayout containerVitals;

  @NonNull
  public final TextView tvFromCity;

  @NonNull
  public final TextView tvPatientName;

  @NonNull
  public final TextView tvPaymentType;

  @NonNull
  public final TextView tvPrice;

  @NonNull
  public final TextView tvReceiptNumber;

  @NonNull
  public final TextView tvToCity;

  @NonNull
  public final TextView tvTransferTo;

  /**
   * Parameter order matches the field order and the argument list at the end of bind; adding a
   * view means updating all three together.
   */
  private FragmentPatientDetailBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton btnAddEquipment, @NonNull MaterialButton btnBack,
      @NonNull MaterialButton btnDelete, @NonNull MaterialButton btnEdit,
      @NonNull MaterialButton btnNewPromissory, @NonNull MaterialButton btnViewInvoice,
      @NonNull LinearLayout containerEquipment, @NonNull LinearLayout containerPatientInfo,
      @NonNull LinearLayout containerVitals, @NonNull TextView tvFromCity,
      @NonNull TextView tvPatientName, @NonNull TextView tvPaymentType, @NonNull TextView tvPrice,
      @NonNull TextView tvReceiptNumber, @NonNull TextView tvToCity, @NonNull TextView tvTransferTo) {
    this.rootView = rootView;
    this.btnAddEquipment = btnAddEquipment;
    this.btnBack = btnBack;
    this.btnDelete = btnDelete;
    this.btnEdit = btnEdit;
    this.btnNewPromissory = btnNewPromissory;
    this.btnViewInvoice = btnViewInvoice;
    this.containerEquipment = containerEquipment;
    this.containerPatientInfo = containerPatientInfo;
    this.containerVitals = containerVitals;
    this.tvFromCity = tvFromCity;
    this.tvPatientName = tvPatientName;
    this.tvPaymentType = tvPaymentType;
    this.tvPrice = tvPrice;
    this.tvReceiptNumber = tvReceiptNumber;
    this.tvToCity = tvToCity;
    this.tvTransferTo = tvTransferTo;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    // Returns the view passed to bind, which for inflate is the inflated layout root.
    return rootView;
  }

  @NonNull
  public static FragmentPatientDetailBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root gets no LayoutParams from a container and is not attached anywhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentPatientDetailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so the returned view is the layout root, not parent; parent, when
    // given, only shapes the root's layout params.
    View root = inflater.inflate(R.layout.fragment_patient_detail, parent, false);
    if (attachToParent) {
      // Requires a non-null parent whenever attachToParent is true; the view is added before bind
      // runs, so a missing view throws after attaching.
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * The root must be a LinearLayout, or the cast at the end fails with a ClassCastException after
   * every lookup has passed.
   */
  @NonNull
  public static FragmentPatientDetailBinding bind(@NonNull View rootView) {
    // Leaves the block with id set to the first required view that is missing.
    int id;
    // Each step sets id before searching, so the break leaves id at the failed view; for example,
    // if btnBack is missing, id equals R.id.btnBack and btnDelete onward are never searched.
    missingId: {
      id = R.id.btnAddEquipment;
      // A view with this id but another class fails at the assignment with a ClassCastException
      // rather than at the null check.
      MaterialButton btnAddEquipment = ViewBindings.findChildViewById(rootView, id);
      if (btnAddEquipment == null) {
        break missingId;
      }

      id = R.id.btnBack;
      MaterialButton btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btnDelete;
      MaterialButton btnDelete = ViewBindings.findChildViewById(rootView, id);
      if (btnDelete == null) {
        break missingId;
      }

      id = R.id.btnEdit;
      MaterialButton btnEdit = ViewBindings.findChildViewById(rootView, id);
      if (btnEdit == null) {
        break missingId;
      }

      id = R.id.btnNewPromissory;
      MaterialButton btnNewPromissory = ViewBindings.findChildViewById(rootView, id);
      if (btnNewPromissory == null) {
        break missingId;
      }

      id = R.id.btnViewInvoice;
      MaterialButton btnViewInvoice = ViewBindings.findChildViewById(rootView, id);
      if (btnViewInvoice == null) {
        break missingId;
      }

      // The three containers are required as well; finding by id ignores visibility, so a hidden
      // container still passes.
      id = R.id.containerEquipment;
      LinearLayout containerEquipment = ViewBindings.findChildViewById(rootView, id);
      if (containerEquipment == null) {
        break missingId;
      }

      id = R.id.containerPatientInfo;
      LinearLayout containerPatientInfo = ViewBindings.findChildViewById(rootView, id);
      if (containerPatientInfo == null) {
        break missingId;
      }

      id = R.id.containerVitals;
      LinearLayout containerVitals = ViewBindings.findChildViewById(rootView, id);
      if (containerVitals == null) {
        break missingId;
      }

      // The text views follow, and a missing one is reported in this order.
      id = R.id.tvFromCity;
      TextView tvFromCity = ViewBindings.findChildViewById(rootView, id);
      if (tvFromCity == null) {
        break missingId;
      }

      id = R.id.tvPatientName;
      TextView tvPatientName = ViewBindings.findChildViewById(rootView, id);
      if (tvPatientName == null) {
        break missingId;
      }

      id = R.id.tvPaymentType;
      TextView tvPaymentType = ViewBindings.findChildViewById(rootView, id);
      if (tvPaymentType == null) {
        break missingId;
      }

      id = R.id.tvPrice;
      TextView tvPrice = ViewBindings.findChildViewById(rootView, id);
      if (tvPrice == null) {
        break missingId;
      }

      id = R.id.tvReceiptNumber;
      TextView tvReceiptNumber = ViewBindings.findChildViewById(rootView, id);
      if (tvReceiptNumber == null) {
        break missingId;
      }

      id = R.id.tvToCity;
      TextView tvToCity = ViewBindings.findChildViewById(rootView, id);
      if (tvToCity == null) {
        break missingId;
      }

      id = R.id.tvTransferTo;
      TextView tvTransferTo = ViewBindings.findChildViewById(rootView, id);
      if (tvTransferTo == null) {
        break missingId;
      }

      // Reached only when all 16 lookups returned a view.
      return new FragmentPatientDetailBinding((LinearLayout) rootView, btnAddEquipment, btnBack,
          btnDelete, btnEdit, btnNewPromissory, btnViewInvoice, containerEquipment,
          containerPatientInfo, containerVitals, tvFromCity, tvPatientName, tvPaymentType, tvPrice,
          tvReceiptNumber, tvToCity, tvTransferTo);
    }
    // getResourceName gives the full resource name for id, so the message names the missing entry
    // instead of a number.
    String missingId = rootView.getResources().getResourceName(id);
    // Only the first missing view is named; any others after it in the order were never checked.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
