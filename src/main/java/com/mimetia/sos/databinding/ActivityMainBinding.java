/*
 * Holds typed references to the views of the main layout, whose root is a DrawerLayout, for
 * callers that would otherwise look each one up. The inflate overloads build a view tree and hand
 * it to bind. bind checks fourteen child ids under the root and then calls the private
 * constructor, so an instance exists only when all of them are present. Both the drawerLayout
 * field and getRoot return the root itself, so the two always refer to one object.
 */
package com.mimetia.sos.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.mimetia.sos.R;

public final class ActivityMainBinding implements ViewBinding {
  /**
   * Private, and returned by getRoot typed as DrawerLayout.
   */
  @NonNull
  private final DrawerLayout rootView;

  @NonNull
  public final LinearLayout btnLogout;

  @NonNull
  public final ImageButton btnMenu;

  /**
   * Same object as rootView, because bind passes the root cast to DrawerLayout into both
   * constructor slots.
   */
  @NonNull
  public final DrawerLayout drawerLayout;

  @NonNull
  public final FrameLayout fragmentContainer;

  @NonNull
  public final ImageView ivDrawerLogo;

  @NonNull
  public final LinearLayout navDrawer;

  @NonNull
  public final LinearLayout navItemsContainer;

  @NonNull
  public final LinearLayout toolbar;

  @NonNull
  public final TextView tvDrawerCenter;

  @NonNull
  public final TextView tvDrawerName;

  @NonNull
  public final TextView tvDrawerRole;

  @NonNull
  public final TextView tvOffline;

  @NonNull
  public final TextView tvSyncStatus;

  @NonNull
  public final TextView tvTitle;

  @NonNull
  public final TextView tvVersion;

  /**
   * Called only from bind once every lookup has succeeded, so every argument is non-null.
   */
  private ActivityMainBinding(@NonNull DrawerLayout rootView, @NonNull LinearLayout btnLogout,
      @NonNull ImageButton btnMenu, @NonNull DrawerLayout drawerLayout,
      @NonNull FrameLayout fragmentContainer, @NonNull ImageView ivDrawerLogo,
      @NonNull LinearLayout navDrawer, @NonNull LinearLayout navItemsContainer,
      @NonNull LinearLayout toolbar, @NonNull TextView tvDrawerCenter,
      @NonNull TextView tvDrawerName, @NonNull TextView tvDrawerRole, @NonNull TextView tvOffline,
      @NonNull TextView tvSyncStatus, @NonNull TextView tvTitle, @NonNull TextView tvVersion) {
    this.rootView = rootView;
    this.btnLogout = btnLogout;
    this.btnMenu = btnMenu;
    this.drawerLayout = drawerLayout;
    this.fragmentContainer = fragmentContainer;
    this.ivDrawerLogo = ivDrawerLogo;
    this.navDrawer = navDrawer;
    this.navItemsContainer = navItemsContainer;
    this.toolbar = toolbar;
    this.tvDrawerCenter = tvDrawerCenter;
    this.tvDrawerName = tvDrawerName;
    this.tvDrawerRole = tvDrawerRole;
    this.tvOffline = tvOffline;
    this.tvSyncStatus = tvSyncStatus;
    this.tvTitle = tvTitle;
    this.tvVersion = tvVersion;
  }

  /**
   * Returns the root DrawerLayout, the same reference held in drawerLayout.
   */
  @Override
  @NonNull
  public DrawerLayout getRoot() {
    return rootView;
  }

  /**
   * With no parent, the layout parameters on the layout's root element are not resolved against
   * any container.
   */
  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation never attaches. The parent, if any, only supplies layout params for the root, and
    // addView below does the attaching.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    // Passing true with a null parent throws NullPointerException at addView, so true requires a
    // real parent.
    if (attachToParent) {
      parent.addView(root);
    }
    // The root is attached before bind checks ids, so a missing id throws after the view is
    // already in the parent.
    return bind(root);
  }

  /**
   * Expects rootView to be a DrawerLayout containing all fourteen ids. It returns a binding or
   * throws, and never returns null.
   */
  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // Each lookup breaks out with the id of the first missing view.
    int id;
    missingId: {
      // If only tvVersion is missing, every earlier lookup succeeds, id ends as R.id.tvVersion,
      // and the exception message names that view.
      id = R.id.btnLogout;
      LinearLayout btnLogout = ViewBindings.findChildViewById(rootView, id);
      if (btnLogout == null) {
        break missingId;
      }

      id = R.id.btnMenu;
      ImageButton btnMenu = ViewBindings.findChildViewById(rootView, id);
      if (btnMenu == null) {
        break missingId;
      }

      // This is the one entry not found by lookup. A root that is not a DrawerLayout throws
      // ClassCastException here, after btnLogout and btnMenu were found and before any later id is
      // checked.
      DrawerLayout drawerLayout = (DrawerLayout) rootView;

      id = R.id.fragmentContainer;
      FrameLayout fragmentContainer = ViewBindings.findChildViewById(rootView, id);
      if (fragmentContainer == null) {
        break missingId;
      }

      id = R.id.ivDrawerLogo;
      ImageView ivDrawerLogo = ViewBindings.findChildViewById(rootView, id);
      if (ivDrawerLogo == null) {
        break missingId;
      }

      id = R.id.navDrawer;
      LinearLayout navDrawer = ViewBindings.findChildViewById(rootView, id);
      if (navDrawer == null) {
        break missingId;
      }

      id = R.id.navItemsContainer;
      LinearLayout navItemsContainer = ViewBindings.findChildViewById(rootView, id);
      if (navItemsContainer == null) {
        break missingId;
      }

      id = R.id.toolbar;
      LinearLayout toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.tvDrawerCenter;
      TextView tvDrawerCenter = ViewBindings.findChildViewById(rootView, id);
      if (tvDrawerCenter == null) {
        break missingId;
      }

      id = R.id.tvDrawerName;
      TextView tvDrawerName = ViewBindings.findChildViewById(rootView, id);
      if (tvDrawerName == null) {
        break missingId;
      }

      id = R.id.tvDrawerRole;
      TextView tvDrawerRole = ViewBindings.findChildViewById(rootView, id);
      if (tvDrawerRole == null) {
        break missingId;
      }

      id = R.id.tvOffline;
      TextView tvOffline = ViewBindings.findChildViewById(rootView, id);
      if (tvOffline == null) {
        break missingId;
      }

      id = R.id.tvSyncStatus;
      TextView tvSyncStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvSyncStatus == null) {
        break missingId;
      }

      id = R.id.tvTitle;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      id = R.id.tvVersion;
      TextView tvVersion = ViewBindings.findChildViewById(rootView, id);
      if (tvVersion == null) {
        break missingId;
      }

      // rootView is cast again here, and the result is the same object already held in
      // drawerLayout.
      return new ActivityMainBinding((DrawerLayout) rootView, btnLogout, btnMenu, drawerLayout,
          fragmentContainer, ivDrawerLogo, navDrawer, navItemsContainer, toolbar, tvDrawerCenter,
          tvDrawerName, tvDrawerRole, tvOffline, tvSyncStatus, tvTitle, tvVersion);
    }
    // Reached only by a break, with id holding the first view that was not found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
