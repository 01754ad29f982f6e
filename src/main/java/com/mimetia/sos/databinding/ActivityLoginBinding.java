/*
 * Holds typed references to the views of the login layout, whose root is a ScrollView, so callers
 * reach each widget without their own lookups. Both inflate overloads end in bind. bind resolves
 * all fifteen required child ids under the root and is the only caller of the private constructor,
 * so an instance exists only when every one of those views was found. The fields are final and set
 * once, so each reference stays tied to the view tree that was passed to bind.
 */
package com.mimetia.sos.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.mimetia.sos.R;

public final class ActivityLoginBinding implements ViewBinding {
  /**
   * Kept private and exposed only through getRoot, which returns it already typed as ScrollView.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final MaterialButton btnLogin;

  @NonNull
  public final MaterialButton btnNext;

  @NonNull
  public final EditText etCenterNumber;

  @NonNull
  public final EditText etCityCode;

  @NonNull
  public final EditText etPassword;

  @NonNull
  public final EditText etUsername;

  @NonNull
  public final ProgressBar progressLogin;

  @NonNull
  public final LinearLayout stepCenter;

  @NonNull
  public final LinearLayout stepLogin;

  @NonNull
  public final TextView tvBackBtn;

  @NonNull
  public final TextView tvCenterCode;

  @NonNull
  public final TextView tvCenterError;

  @NonNull
  public final TextView tvCenterPreview;

  @NonNull
  public final TextView tvLoginError;

  @NonNull
  public final TextView tvTogglePass;

  /**
   * Only bind calls this, and only after every lookup has returned non-null, so none of these
   * arguments is null when it runs.
   */
  private ActivityLoginBinding(@NonNull ScrollView rootView, @NonNull MaterialButton btnLogin,
      @NonNull MaterialButton btnNext, @NonNull EditText etCenterNumber,
      @NonNull EditText etCityCode, @NonNull EditText etPassword, @NonNull EditText etUsername,
      @NonNull ProgressBar progressLogin, @NonNull LinearLayout stepCenter,
      @NonNull LinearLayout stepLogin, @NonNull TextView tvBackBtn, @NonNull TextView tvCenterCode,
      @NonNull TextView tvCenterError, @NonNull TextView tvCenterPreview,
      @NonNull TextView tvLoginError, @NonNull TextView tvTogglePass) {
    this.rootView = rootView;
    this.btnLogin = btnLogin;
    this.btnNext = btnNext;
    this.etCenterNumber = etCenterNumber;
    this.etCityCode = etCityCode;
    this.etPassword = etPassword;
    this.etUsername = etUsername;
    this.progressLogin = progressLogin;
    this.stepCenter = stepCenter;
    this.stepLogin = stepLogin;
    this.tvBackBtn = tvBackBtn;
    this.tvCenterCode = tvCenterCode;
    this.tvCenterError = tvCenterError;
    this.tvCenterPreview = tvCenterPreview;
    this.tvLoginError = tvLoginError;
    this.tvTogglePass = tvTogglePass;
  }

  /**
   * Returns the same ScrollView instance that bind received and cast, narrowing the ViewBinding
   * return type so callers need no cast.
   */
  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  /**
   * Passes a null parent, so the inflater has no container against which to resolve the layout
   * parameters declared on the layout's root element.
   */
  @NonNull
  public static ActivityLoginBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityLoginBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is always told not to attach. When a parent is given, it is used only to build
    // the root's layout params, and attaching is done separately below.
    View root = inflater.inflate(R.layout.activity_login, parent, false);
    // A true attachToParent with a null parent throws NullPointerException at addView, so callers
    // that pass true must supply a parent.
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after any attach, so a missing id throws with the root already added to the
    // parent.
    return bind(root);
  }

  /**
   * Checks each id in a fixed order and builds a binding only if none is null. rootView must
   * itself be a ScrollView, or the cast in the return throws ClassCastException.
   */
  @NonNull
  public static ActivityLoginBinding bind(@NonNull View rootView) {
    // Each lookup breaks out with the id of the first missing view.
    int id;
    missingId: {
      // For example, if btnLogin and btnNext are found but etCenterNumber is not, id still holds
      // R.id.etCenterNumber when the break fires, and the later lookups never run.
      id = R.id.btnLogin;
      MaterialButton btnLogin = ViewBindings.findChildViewById(rootView, id);
      if (btnLogin == null) {
        break missingId;
      }

      id = R.id.btnNext;
      MaterialButton btnNext = ViewBindings.findChildViewById(rootView, id);
      if (btnNext == null) {
        break missingId;
      }

      id = R.id.etCenterNumber;
      EditText etCenterNumber = ViewBindings.findChildViewById(rootView, id);
      if (etCenterNumber == null) {
        break missingId;
      }

      id = R.id.etCityCode;
      EditText etCityCode = ViewBindings.findChildViewById(rootView, id);
      if (etCityCode == null) {
        break missingId;
      }

      id = R.id.etPassword;
      EditText etPassword = ViewBindings.findChildViewById(rootView, id);
      if (etPassword == null) {
        break missingId;
      }

      id = R.id.etUsername;
      EditText etUsername = ViewBindings.findChildViewById(rootView, id);
      if (etUsername == null) {
        break missingId;
      }

      id = R.id.progressLogin;
      ProgressBar progressLogin = ViewBindings.findChildViewById(rootView, id);
      if (progressLogin == null) {
        break missingId;
      }

      id = R.id.stepCenter;
      LinearLayout stepCenter = ViewBindings.findChildViewById(rootView, id);
      if (stepCenter == null) {
        break missingId;
      }

      id = R.id.stepLogin;
      LinearLayout stepLogin = ViewBindings.findChildViewById(rootView, id);
      if (stepLogin == null) {
        break missingId;
      }

      id = R.id.tvBackBtn;
      TextView tvBackBtn = ViewBindings.findChildViewById(rootView, id);
      if (tvBackBtn == null) {
        break missingId;
      }

      id = R.id.tvCenterCode;
      TextView tvCenterCode = ViewBindings.findChildViewById(rootView, id);
      if (tvCenterCode == null) {
        break missingId;
      }

      id = R.id.tvCenterError;
      TextView tvCenterError = ViewBindings.findChildViewById(rootView, id);
      if (tvCenterError == null) {
        break missingId;
      }

      id = R.id.tvCenterPreview;
      TextView tvCenterPreview = ViewBindings.findChildViewById(rootView, id);
      if (tvCenterPreview == null) {
        break missingId;
      }

      id = R.id.tvLoginError;
      TextView tvLoginError = ViewBindings.findChildViewById(rootView, id);
      if (tvLoginError == null) {
        break missingId;
      }

      id = R.id.tvTogglePass;
      TextView tvTogglePass = ViewBindings.findChildViewById(rootView, id);
      if (tvTogglePass == null) {
        break missingId;
      }

      // The cast happens only after all lookups pass, so a root of another type that lacks a view
      // still reports the missing id first.
      return new ActivityLoginBinding((ScrollView) rootView, btnLogin, btnNext, etCenterNumber,
          etCityCode, etPassword, etUsername, progressLogin, stepCenter, stepLogin, tvBackBtn,
          tvCenterCode, tvCenterError, tvCenterPreview, tvLoginError, tvTogglePass);
    }
    // Reached only through a break. At that point id names the view that failed, and
    // getResourceName turns it into its full resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
