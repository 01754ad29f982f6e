/*
 * Holds typed references to the views of the form layout, whose root is a LinearLayout. Both
 * inflate overloads pass the inflated tree to bind. bind checks five child ids in order and only
 * then calls the private constructor, or throws naming the first missing id.
 */
package com.mimetia.sos.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.mimetia.sos.R;

public final class FragmentFormBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton btnBack;

  @NonNull
  public final MaterialButton btnSave;

  @NonNull
  public final LinearLayout formContainer;

  @NonNull
  public final ProgressBar progressForm;

  @NonNull
  public final TextView tvFormTitle;

  /**
   * Reached only from bind, after all five lookups returned non-null.
   */
  private FragmentFormBinding(@NonNull LinearLayout rootView, @NonNull MaterialButton btnBack,
      @NonNull MaterialButton btnSave, @NonNull LinearLayout formContainer,
      @NonNull ProgressBar progressForm, @NonNull TextView tvFormTitle) {
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.btnSave = btnSave;
    this.formContainer = formContainer;
    this.progressForm = progressForm;
    this.tvFormTitle = tvFormTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentFormBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentFormBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Never attaches here. The parent, when present, only provides the root's layout params.
    View root = inflater.inflate(R.layout.fragment_form, parent, false);
    // True with a null parent throws NullPointerException at addView.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Needs a LinearLayout root holding all five ids. It returns a binding or throws, and never
   * returns null.
   */
  @NonNull
  public static FragmentFormBinding bind(@NonNull View rootView) {
    // Each lookup breaks out with the id of the first missing view.
    int id;
    missingId: {
      // If btnBack and btnSave exist but formContainer does not, id holds R.id.formContainer when
      // the break fires, and later lookups are skipped.
      id = R.id.btnBack;
      MaterialButton btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btnSave;
      MaterialButton btnSave = ViewBindings.findChildViewById(rootView, id);
      if (btnSave == null) {
        break missingId;
      }

      id = R.id.formContainer;
      LinearLayout formContainer = ViewBindings.findChildViewById(rootView, id);
      if (formContainer == null) {
        break missingId;
      }

      id = R.id.progressForm;
      ProgressBar progressForm = ViewBindings.findChildViewById(rootView, id);
      if (progressForm == null) {
        break missingId;
      }

      id = R.id.tvFormTitle;
      TextView tvFormTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvFormTitle == null) {
        break missingId;
      }

      // The root is cast to LinearLayout only once every lookup has passed.
      return new FragmentFormBinding((LinearLayout) rootView, btnBack, btnSave, formContainer,
          progressForm, tvFormTitle);
    }
    // Runs only after a break. getResourceName turns the failing id into the name shown in the
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
