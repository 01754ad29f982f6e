/*
 * Binds the fragment_patients layout to typed fields: inflate builds the view tree, bind looks up
 * twelve child views by ID beneath the root, and the private constructor stores them with the
 * LinearLayout root. Outside callers can only go through inflate or bind, so every public field is
 * set once and is non-null for the life of the object. bind fails fast with a NullPointerException
 * naming the first ID it cannot find, so a layout edit that drops or renames a view fails at bind
 * time rather than at first use.
 */
package com.mimetia.sos.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.mimetia.sos.R;

public final class FragmentPatientsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton btnAdd;

  @NonNull
  public final MaterialButton btnAll;

  @NonNull
  public final MaterialButton btnDebt;

  @NonNull
  public final MaterialButton btnFree;

  @NonNull
  public final MaterialButton btnIcu;

  @NonNull
  public final MaterialButton btnInsurance;

  @NonNull
  public final MaterialButton btnPaid;

  @NonNull
  public final EditText etSearch;

  @NonNull
  public final ProgressBar progress;

  @NonNull
  public final RecyclerView recyclerView;

  @NonNull
  public final SwipeRefreshLayout swipeRefresh;

  @NonNull
  public final TextView tvEmpty;

  /**
   * Only bind calls this, after every lookup has succeeded, so no argument reaches it as null.
   */
  private FragmentPatientsBinding(@NonNull LinearLayout rootView, @NonNull MaterialButton btnAdd,
      @NonNull MaterialButton btnAll, @NonNull MaterialButton btnDebt,
      @NonNull MaterialButton btnFree, @NonNull MaterialButton btnIcu,
      @NonNull MaterialButton btnInsurance, @NonNull MaterialButton btnPaid,
      @NonNull EditText etSearch, @NonNull ProgressBar progress, @NonNull RecyclerView recyclerView,
      @NonNull SwipeRefreshLayout swipeRefresh, @NonNull TextView tvEmpty) {
    this.rootView = rootView;
    this.btnAdd = btnAdd;
    this.btnAll = btnAll;
    this.btnDebt = btnDebt;
    this.btnFree = btnFree;
    this.btnIcu = btnIcu;
    this.btnInsurance = btnInsurance;
    this.btnPaid = btnPaid;
    this.etSearch = etSearch;
    this.progress = progress;
    this.recyclerView = recyclerView;
    this.swipeRefresh = swipeRefresh;
    this.tvEmpty = tvEmpty;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Form with no parent: the root gets no layout params from a parent and is left detached.
   */
  @NonNull
  public static FragmentPatientsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * When attachToParent is true, parent must be non-null, because it is dereferenced for addView.
   */
  @NonNull
  public static FragmentPatientsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with false lets the inflater build layout params suited to parent without
    // attaching. Attaching is done by hand below so that bind always receives the layout's own
    // root rather than parent.
    View root = inflater.inflate(R.layout.fragment_patients, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * rootView must be a LinearLayout whose subtree holds all twelve IDs; a root of any other type
   * fails the cast with a ClassCastException.
   */
  @NonNull
  public static FragmentPatientsBinding bind(@NonNull View rootView) {
    // Look up each required child view; leave the block at the first one that is missing.
    int id;
    // id is declared outside the block so that after a break it still holds the ID whose lookup
    // failed. For example, a layout without tvEmpty breaks at the last check with id equal to
    // R.id.tvEmpty.
    missingId: {
      id = R.id.btnAdd;
      MaterialButton btnAdd = ViewBindings.findChildViewById(rootView, id);
      if (btnAdd == null) {
        break missingId;
      }

      id = R.id.btnAll;
      MaterialButton btnAll = ViewBindings.findChildViewById(rootView, id);
      if (btnAll == null) {
        break missingId;
      }

      id = R.id.btnDebt;
      MaterialButton btnDebt = ViewBindings.findChildViewById(rootView, id);
      if (btnDebt == null) {
        break missingId;
      }

      id = R.id.btnFree;
      MaterialButton btnFree = ViewBindings.findChildViewById(rootView, id);
      if (btnFree == null) {
        break missingId;
      }

      id = R.id.btnIcu;
      MaterialButton btnIcu = ViewBindings.findChildViewById(rootView, id);
      if (btnIcu == null) {
        break missingId;
      }

      id = R.id.btnInsurance;
      MaterialButton btnInsurance = ViewBindings.findChildViewById(rootView, id);
      if (btnInsurance == null) {
        break missingId;
      }

      id = R.id.btnPaid;
      MaterialButton btnPaid = ViewBindings.findChildViewById(rootView, id);
      if (btnPaid == null) {
        break missingId;
      }

      id = R.id.etSearch;
      EditText etSearch = ViewBindings.findChildViewById(rootView, id);
      if (etSearch == null) {
        break missingId;
      }

      id = R.id.progress;
      ProgressBar progress = ViewBindings.findChildViewById(rootView, id);
      if (progress == null) {
        break missingId;
      }

      id = R.id.recyclerView;
      RecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
      if (recyclerView == null) {
        break missingId;
      }

      id = R.id.swipeRefresh;
      SwipeRefreshLayout swipeRefresh = ViewBindings.findChildViewById(rootView, id);
      if (swipeRefresh == null) {
        break missingId;
      }

      id = R.id.tvEmpty;
      TextView tvEmpty = ViewBindings.findChildViewById(rootView, id);
      if (tvEmpty == null) {
        break missingId;
      }

      // Reached only when all twelve lookups have returned views.
      return new FragmentPatientsBinding((LinearLayout) rootView, btnAdd, btnAll, btnDebt, btnFree,
          btnIcu, btnInsurance, btnPaid, etSearch, progress, recyclerView, swipeRefresh, tvEmpty);
    }
    // Turns the numeric ID into its resource name, so the message names the view rather than a
    // bare integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
