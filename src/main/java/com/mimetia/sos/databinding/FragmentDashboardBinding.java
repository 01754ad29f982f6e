/*
 * Holds typed references to the views of the dashboard layout, whose root is a ScrollView. Both
 * inflate overloads inflate that layout and pass it to bind. bind looks up thirteen child ids in a
 * fixed order and calls the private constructor only when all are found; otherwise it throws with
 * the first missing id. Each field is final and set once from the tree bind was given.
 */
package com.mimetia.sos.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.mimetia.sos.R;

public final class FragmentDashboardBinding implements ViewBinding {
  /**
   * Private, and exposed through getRoot as a ScrollView.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final CardView cardChecklist;

  @NonNull
  public final CardView cardInvoices;

  @NonNull
  public final CardView cardMyCard;

  @NonNull
  public final CardView cardNewPatient;

  @NonNull
  public final CardView cardPatients;

  @NonNull
  public final CardView cardSos;

  @NonNull
  public final LinearLayout layoutConnectionBadge;

  @NonNull
  public final TextView tvCenterName;

  /**
   * Typed as plain View, so callers get only View methods on it unless they cast.
   */
  @NonNull
  public final View tvConnectionDot;

  @NonNull
  public final TextView tvPendingCount;

  @NonNull
  public final TextView tvSyncStatus;

  @NonNull
  public final TextView tvTodayCount;

  @NonNull
  public final TextView tvWelcome;

  /**
   * Only bind constructs instances, and only after all thirteen lookups returned non-null.
   */
  private FragmentDashboardBinding(@NonNull ScrollView rootView, @NonNull CardView cardChecklist,
      @NonNull CardView cardInvoices, @NonNull CardView cardMyCard, @NonNull CardView cardNewPatient,
      @NonNull CardView cardPatients, @NonNull CardView cardSos,
      @NonNull LinearLayout layoutConnectionBadge, @NonNull TextView tvCenterName,
      @NonNull View tvConnectionDot, @NonNull TextView tvPendingCount,
      @NonNull TextView tvSyncStatus, @NonNull TextView tvTodayCount, @NonNull TextView tvWelcome) {
    this.rootView = rootView;
    this.cardChecklist = cardChecklist;
    this.cardInvoices = cardInvoices;
    this.cardMyCard = cardMyCard;
    this.cardNewPatient = cardNewPatient;
    this.cardPatients = cardPatients;
    this.cardSos = cardSos;
    this.layoutConnectionBadge = layoutConnectionBadge;
    this.tvCenterName = tvCenterName;
    this.tvConnectionDot = tvConnectionDot;
    this.tvPendingCount = tvPendingCount;
    this.tvSyncStatus = tvSyncStatus;
    this.tvTodayCount = tvTodayCount;
    this.tvWelcome = tvWelcome;
  }

  /**
   * Returns the ScrollView that bind cast from its argument.
   */
  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  /**
   * A null parent means the layout parameters on the root element have no container to resolve
   * against.
   */
  @NonNull
  public static FragmentDashboardBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentDashboardBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Never attaches during inflation. The parent only shapes the root's layout params, and
    // attaching is done next by hand.
    View root = inflater.inflate(R.layout.fragment_dashboard, parent, false);
    // Passing true without a parent throws NullPointerException at addView.
    if (attachToParent) {
      parent.addView(root);
    }
    // Runs after any attach, so a failed lookup leaves the root already in the parent.
    return bind(root);
  }

  /**
   * Requires rootView to be a ScrollView holding every id below. It returns a binding or throws
   * NullPointerException naming the first id not found.
   */
  @NonNull
  public static FragmentDashboardBinding bind(@NonNull View rootView) {
    // Each lookup breaks out with the id of the first missing view.
    int id;
    missingId: {
      // For example, if all six cards are found but layoutConnectionBadge is absent, id is
      // R.id.layoutConnectionBadge at the break, and the remaining lookups are skipped.
      id = R.id.cardChecklist;
      CardView cardChecklist = ViewBindings.findChildViewById(rootView, id);
      if (cardChecklist == null) {
        break missingId;
      }

      id = R.id.cardInvoices;
      CardView cardInvoices = ViewBindings.findChildViewById(rootView, id);
      if (cardInvoices == null) {
        break missingId;
      }

      id = R.id.cardMyCard;
      CardView cardMyCard = ViewBindings.findChildViewById(rootView, id);
      if (cardMyCard == null) {
        break missingId;
      }

      id = R.id.cardNewPatient;
      CardView cardNewPatient = ViewBindings.findChildViewById(rootView, id);
      if (cardNewPatient == null) {
        break missingId;
      }

      id = R.id.cardPatients;
      CardView cardPatients = ViewBindings.findChildViewById(rootView, id);
      if (cardPatients == null) {
        break missingId;
      }

      id = R.id.cardSos;
      CardView cardSos = ViewBindings.findChildViewById(rootView, id);
      if (cardSos == null) {
        break missingId;
      }

      id = R.id.layoutConnectionBadge;
      LinearLayout layoutConnectionBadge = ViewBindings.findChildViewById(rootView, id);
      if (layoutConnectionBadge == null) {
        break missingId;
      }

      id = R.id.tvCenterName;
      TextView tvCenterName = ViewBindings.findChildViewById(rootView, id);
      if (tvCenterName == null) {
        break missingId;
      }

      id = R.id.tvConnectionDot;
      // The lookup's generic result takes the variable's type, so a view of another class under an
      // id throws ClassCastException. Here any View matches.
      View tvConnectionDot = ViewBindings.findChildViewById(rootView, id);
      if (tvConnectionDot == null) {
        break missingId;
      }

      id = R.id.tvPendingCount;
      TextView tvPendingCount = ViewBindings.findChildViewById(rootView, id);
      if (tvPendingCount == null) {
        break missingId;
      }

      id = R.id.tvSyncStatus;
      TextView tvSyncStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvSyncStatus == null) {
        break missingId;
      }

      id = R.id.tvTodayCount;
      TextView tvTodayCount = ViewBindings.findChildViewById(rootView, id);
      if (tvTodayCount == null) {
        break missingId;
      }

      id = R.id.tvWelcome;
      TextView tvWelcome = ViewBindings.findChildViewById(rootView, id);
      if (tvWelcome == null) {
        break missingId;
      }

      // The ScrollView cast comes last, so missing ids are reported before a wrong root type is.
      return new FragmentDashboardBinding((ScrollView) rootView, cardChecklist, cardInvoices,
          cardMyCard, cardNewPatient, cardPatients, cardSos, layoutConnectionBadge, tvCenterName,
          tvConnectionDot, tvPendingCount, tvSyncStatus, tvTodayCount, tvWelcome);
    }
    // Reached only through a break. getResourceName expands id into the full resource name used in
    // the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
