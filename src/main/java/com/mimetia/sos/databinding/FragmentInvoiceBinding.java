/*
 * Gives typed access to the views of the fragment_invoice layout, so screen code can reach its
 * buttons, cards, containers, logo, progress bar and text views without looking each one up by id.
 * Each inflate overload builds the view tree from the layout and hands its root to bind. bind
 * looks up every required view under that root and calls the private constructor only once all of
 * them are found. If any lookup returns null, bind stops at that view and throws, so a
 * FragmentInvoiceBinding never holds a null field. An instance keeps no state beyond these final
 * references and the root returned by getRoot.
 */
package com.mimetia.sos.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.mimetia.sos.R;

/**
 * Implements ViewBinding so code that takes any ViewBinding can get the layout root through
 * getRoot, while screen code uses the public fields directly.
 */
public final class FragmentInvoiceBinding implements ViewBinding {
  /**
   * Kept private and exposed only through getRoot, which narrows the return type to LinearLayout;
   * bind casts the root it is given to this type.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * Every public field below is final and set once in the constructor; because the constructor is
   * private and bind null-checks each view before calling it, all of them are non-null for the
   * life of the binding.
   */
  @NonNull
  public final MaterialButton btnAccounting;

  @NonNull
  public final MaterialButton btnAddEquipment;

  @NonNull
  public final MaterialButton btnAddPayment;

  @NonNull
  public final MaterialButton btnBack;

  @NonNull
  public final MaterialButton btnDelete;

  @NonNull
  public final MaterialButton btnEdit;

  @NonNull
  public final MaterialButton btnPrint;

  @NonNull
  public final MaterialButton btnPromissory;

  @NonNull
  public final MaterialButton btnReport;

  @NonNull
  public final CardView cardEquipment;

  @NonNull
  public final CardView cardPayments;

  @NonNull
  public final LinearLayout containerCaseTypes;

  @NonNull
  public final LinearLayout containerEquipment;

  @NonNull
  public final LinearLayout containerPayments;

  @NonNull
  public final ImageView ivLogo;

  @NonNull
  public final ProgressBar progress;

  @NonNull
  public final TextView tvAbout;

  @NonNull
  public final TextView tvAmount;

  @NonNull
  public final TextView tvCenterName;

  @NonNull
  public final TextView tvDate;

  @NonNull
  public final TextView tvEqTotal;

  @NonNull
  public final TextView tvFromCity;

  @NonNull
  public final TextView tvIdNumber;

  @NonNull
  public final TextView tvInvoiceTitle;

  @NonNull
  public final TextView tvPatientName;

  @NonNull
  public final TextView tvPaymentBadge;

  @NonNull
  public final TextView tvPhone1;

  @NonNull
  public final TextView tvPhone2;

  @NonNull
  public final TextView tvReceiptNo;

  @NonNull
  public final TextView tvRemaining;

  @NonNull
  public final TextView tvToCity;

  /**
   * Private so instances come only from bind, which supplies the root and each checked view;
   * parameters follow the same order as the fields and as the arguments at the end of bind, so
   * adding a view means changing all three places in step.
   */
  private FragmentInvoiceBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton btnAccounting, @NonNull MaterialButton btnAddEquipment,
      @NonNull MaterialButton btnAddPayment, @NonNull MaterialButton btnBack,
      @NonNull MaterialButton btnDelete, @NonNull MaterialButton btnEdit,
      @NonNull MaterialButton btnPrint, @NonNull MaterialButton btnPromissory,
      @NonNull MaterialButton btnReport, @NonNull CardView cardEquipment,
      @NonNull CardView cardPayments, @NonNull LinearLayout containerCaseTypes,
      @NonNull LinearLayout containerEquipment, @NonNull LinearLayout containerPayments,
      @NonNull ImageView ivLogo, @NonNull ProgressBar progress, @NonNull TextView tvAbout,
      @NonNull TextView tvAmount, @NonNull TextView tvCenterName, @NonNull TextView tvDate,
      @NonNull TextView tvEqTotal, @NonNull TextView tvFromCity, @NonNull TextView tvIdNumber,
      @NonNull TextView tvInvoiceTitle, @NonNull TextView tvPatientName,
      @NonNull TextView tvPaymentBadge, @NonNull TextView tvPhone1, @NonNull TextView tvPhone2,
      @NonNull TextView tvReceiptNo, @NonNull TextView tvRemaining, @NonNull TextView tvToCity) {
    // Plain reference copies; the constructor does no lookups or checks of its own and relies on
    // bind for both.
    this.rootView = rootView;
    this.btnAccounting = btnAccounting;
    this.btnAddEquipment = btnAddEquipment;
    this.btnAddPayment = btnAddPayment;
    this.btnBack = btnBack;
    this.btnDelete = btnDelete;
    this.btnEdit = btnEdit;
    this.btnPrint = btnPrint;
    this.btnPromissory = btnPromissory;
    this.btnReport = btnReport;
    this.cardEquipment = cardEquipment;
    this.cardPayments = cardPayments;
    this.containerCaseTypes = containerCaseTypes;
    this.containerEquipment = containerEquipment;
    this.containerPayments = containerPayments;
    this.ivLogo = ivLogo;
    this.progress = progress;
    this.tvAbout = tvAbout;
    this.tvAmount = tvAmount;
    this.tvCenterName = tvCenterName;
    this.tvDate = tvDate;
    this.tvEqTotal = tvEqTotal;
    this.tvFromCity = tvFromCity;
    this.tvIdNumber = tvIdNumber;
    this.tvInvoiceTitle = tvInvoiceTitle;
    this.tvPatientName = tvPatientName;
    this.tvPaymentBadge = tvPaymentBadge;
    this.tvPhone1 = tvPhone1;
    this.tvPhone2 = tvPhone2;
    this.tvReceiptNo = tvReceiptNo;
    this.tvRemaining = tvRemaining;
    this.tvToCity = tvToCity;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    // Returns the same view passed to bind; when the binding came from inflate, that is the
    // inflated layout root, whether or not it was added to a parent.
    return rootView;
  }

  @NonNull
  public static FragmentInvoiceBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with no parent and no attaching, so the inflated root gets no LayoutParams from a
    // parent and the caller must add it to a container itself.
    return inflate(inflater, null, false);
  }

  /**
   * When attachToParent is true, parent must be non-null, because addView is called on it directly
   * below.
   */
  @NonNull
  public static FragmentInvoiceBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passes parent but false for attachToRoot, so parent only shapes the root's layout params and
    // the call returns the inflated root itself rather than parent, which is the view bind needs.
    View root = inflater.inflate(R.layout.fragment_invoice, parent, false);
    if (attachToParent) {
      // Attaching here instead of inside the inflate call keeps root pointing at the layout's own
      // root view; with attachToRoot true, inflate would return parent instead.
      parent.addView(root);
    }
    // If a view is missing, bind throws here, after root has already been added to parent when
    // attachToParent was true.
    return bind(root);
  }

  /**
   * Accepts any view whose tree holds the required ids; the root itself must be a LinearLayout, or
   * the cast at the end fails with a ClassCastException after all lookups succeed.
   */
  @NonNull
  public static FragmentInvoiceBinding bind(@NonNull View rootView) {
    // Leaves the block with id set to the first required view that is missing.
    int id;
    // Lookups run in a fixed, alphabetical order by id name, and each one sets id before
    // searching; for example, if btnAccounting is found but btnAddEquipment is not, the block
    // exits with id equal to R.id.btnAddEquipment and no later view is searched.
    missingId: {
      id = R.id.btnAccounting;
      // findChildViewById returns null when no view under rootView has this id; if the view found
      // has another type, the assignment fails with a ClassCastException instead of reaching the
      // null check.
      MaterialButton btnAccounting = ViewBindings.findChildViewById(rootView, id);
      if (btnAccounting == null) {
        break missingId;
      }

      id = R.id.btnAddEquipment;
      MaterialButton btnAddEquipment = ViewBindings.findChildViewById(rootView, id);
      if (btnAddEquipment == null) {
        break missingId;
      }

      id = R.id.btnAddPayment;
      MaterialButton btnAddPayment = ViewBindings.findChildViewById(rootView, id);
      if (btnAddPayment == null) {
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

      id = R.id.btnPrint;
      MaterialButton btnPrint = ViewBindings.findChildViewById(rootView, id);
      if (btnPrint == null) {
        break missingId;
      }

      id = R.id.btnPromissory;
      MaterialButton btnPromissory = ViewBindings.findChildViewById(rootView, id);
      if (btnPromissory == null) {
        break missingId;
      }

      id = R.id.btnReport;
      MaterialButton btnReport = ViewBindings.findChildViewById(rootView, id);
      if (btnReport == null) {
        break missingId;
      }

      // Card and container views are required just like the buttons; finding by id ignores
      // visibility, so a hidden view still passes and only a view absent from the layout triggers
      // the break.
      id = R.id.cardEquipment;
      CardView cardEquipment = ViewBindings.findChildViewById(rootView, id);
      if (cardEquipment == null) {
        break missingId;
      }

      id = R.id.cardPayments;
      CardView cardPayments = ViewBindings.findChildViewById(rootView, id);
      if (cardPayments == null) {
        break missingId;
      }

      id = R.id.containerCaseTypes;
      LinearLayout containerCaseTypes = ViewBindings.findChildViewById(rootView, id);
      if (containerCaseTypes == null) {
        break missingId;
      }

      id = R.id.containerEquipment;
      LinearLayout containerEquipment = ViewBindings.findChildViewById(rootView, id);
      if (containerEquipment == null) {
        break missingId;
      }

      id = R.id.containerPayments;
      LinearLayout containerPayments = ViewBindings.findChildViewById(rootView, id);
      if (containerPayments == null) {
        break missingId;
      }

      id = R.id.ivLogo;
      ImageView ivLogo = ViewBindings.findChildViewById(rootView, id);
      if (ivLogo == null) {
        break missingId;
      }

      // The id name progress is also bound by FragmentListCommonBinding; the search starts from
      // rootView, so only the view inside this layout is returned.
      id = R.id.progress;
      ProgressBar progress = ViewBindings.findChildViewById(rootView, id);
      if (progress == null) {
        break missingId;
      }

      // The rest of the lookups are text views, and a missing one is reported in this order.
      id = R.id.tvAbout;
      TextView tvAbout = ViewBindings.findChildViewById(rootView, id);
      if (tvAbout == null) {
        break missingId;
      }

      id = R.id.tvAmount;
      TextView tvAmount = ViewBindings.findChildViewById(rootView, id);
      if (tvAmount == null) {
        break missingId;
      }

      id = R.id.tvCenterName;
      TextView tvCenterName = ViewBindings.findChildViewById(rootView, id);
      if (tvCenterName == null) {
        break missingId;
      }

      id = R.id.tvDate;
      TextView tvDate = ViewBindings.findChildViewById(rootView, id);
      if (tvDate == null) {
        break missingId;
      }

      id = R.id.tvEqTotal;
      TextView tvEqTotal = ViewBindings.findChildViewById(rootView, id);
      if (tvEqTotal == null) {
        break missingId;
      }

      id = R.id.tvFromCity;
      TextView tvFromCity = ViewBindings.findChildViewById(rootView, id);
      if (tvFromCity == null) {
        break missingId;
      }

      id = R.id.tvIdNumber;
      TextView tvIdNumber = ViewBindings.findChildViewById(rootView, id);
      if (tvIdNumber == null) {
        break missingId;
      }

      id = R.id.tvInvoiceTitle;
      TextView tvInvoiceTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvInvoiceTitle == null) {
        break missingId;
      }

      id = R.id.tvPatientName;
      TextView tvPatientName = ViewBindings.findChildViewById(rootView, id);
      if (tvPatientName == null) {
        break missingId;
      }

      id = R.id.tvPaymentBadge;
      TextView tvPaymentBadge = ViewBindings.findChildViewById(rootView, id);
      if (tvPaymentBadge == null) {
        break missingId;
      }

      id = R.id.tvPhone1;
      TextView tvPhone1 = ViewBindings.findChildViewById(rootView, id);
      if (tvPhone1 == null) {
        break missingId;
      }

      id = R.id.tvPhone2;
      TextView tvPhone2 = ViewBindings.findChildViewById(rootView, id);
      if (tvPhone2 == null) {
        break missingId;
      }

      id = R.id.tvReceiptNo;
      TextView tvReceiptNo = ViewBindings.findChildViewById(rootView, id);
      if (tvReceiptNo == null) {
        break missingId;
      }

      id = R.id.tvRemaining;
      TextView tvRemaining = ViewBindings.findChildViewById(rootView, id);
      if (tvRemaining == null) {
        break missingId;
      }

      id = R.id.tvToCity;
      TextView tvToCity = ViewBindings.findChildViewById(rootView, id);
      if (tvToCity == null) {
        break missingId;
      }

      // Reached only when every lookup above returned a view, so all 31 references passed to the
      // constructor are non-null.
      return new FragmentInvoiceBinding((LinearLayout) rootView, btnAccounting, btnAddEquipment,
          btnAddPayment, btnBack, btnDelete, btnEdit, btnPrint, btnPromissory, btnReport,
          cardEquipment, cardPayments, containerCaseTypes, containerEquipment, containerPayments,
          ivLogo, progress, tvAbout, tvAmount, tvCenterName, tvDate, tvEqTotal, tvFromCity,
          tvIdNumber, tvInvoiceTitle, tvPatientName, tvPaymentBadge, tvPhone1, tvPhone2,
          tvReceiptNo, tvRemaining, tvToCity);
    }
    // getResourceName turns the numeric id into its full resource name, so the message shows which
    // layout entry is missing rather than a raw integer.
    String missingId = rootView.getResources().getResourceName(id);
    // Only the first missing id is reported; views after it in the lookup order were never
    // checked, so more than one may be absent.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
