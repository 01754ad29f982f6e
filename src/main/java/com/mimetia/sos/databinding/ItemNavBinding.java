/*
 * Binds the item_nav layout, which has a LinearLayout root, to a plain View and two TextViews
 * found by ID. bind either returns an instance with all three set or throws a NullPointerException
 * naming the first one absent.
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

import com.mimetia.sos.R;

public final class ItemNavBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Held as a plain View, so only View methods are available on it without a cast.
   */
  @NonNull
  public final View activeIndicator;

  @NonNull
  public final TextView tvNavIcon;

  @NonNull
  public final TextView tvNavLabel;

  private ItemNavBinding(@NonNull LinearLayout rootView, @NonNull View activeIndicator,
      @NonNull TextView tvNavIcon, @NonNull TextView tvNavLabel) {
    this.rootView = rootView;
    this.activeIndicator = activeIndicator;
    this.tvNavIcon = tvNavIcon;
    this.tvNavLabel = tvNavLabel;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemNavBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemNavBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // Inflating against parent without attaching yields the layout's own root with layout params
    // from parent. addView then attaches it when requested, which needs a non-null parent.
    View root = inflater.inflate(R.layout.item_nav, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemNavBinding bind(@NonNull View rootView) {
    // Look up each required child view; leave the block at the first one that is missing.
    int id;
    // id keeps the last ID tried, so after a break it names the missing view. With tvNavLabel
    // absent, the first two lookups pass and the third breaks.
    missingId: {
      id = R.id.activeIndicator;
      View activeIndicator = ViewBindings.findChildViewById(rootView, id);
      if (activeIndicator == null) {
        break missingId;
      }

      id = R.id.tvNavIcon;
      TextView tvNavIcon = ViewBindings.findChildViewById(rootView, id);
      if (tvNavIcon == null) {
        break missingId;
      }

      id = R.id.tvNavLabel;
      TextView tvNavLabel = ViewBindings.findChildViewById(rootView, id);
      if (tvNavLabel == null) {
        break missingId;
      }

      // Casts the root to LinearLayout; a root of another type throws a ClassCastException.
      return new ItemNavBinding((LinearLayout) rootView, activeIndicator, tvNavIcon, tvNavLabel);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
