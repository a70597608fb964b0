/*
 * Holds typed references to the views of the fragment_single_ip_use layout, rooted at a
 * FrameLayout. inflate creates the tree and passes its root to bind. bind resolves nine children
 * by id, stops at the first absent one, and builds the object through the private constructor. The
 * fields are fixed once built, and getRoot() returns the view originally passed to bind.
 */
package com.beldanix.haiip.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Chronometer;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.beldanix.haiip.R;

public final class FragmentSingleIpUseBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final Chronometer connectedTimeView;

  @NonNull
  public final TextView currentIpView;

  @NonNull
  public final LinearLayout linearLayout;

  @NonNull
  public final LinearLayout linearLayout3;

  @NonNull
  public final LinearLayout linearLayout4;

  @NonNull
  public final LinearLayout linearLayout6;

  @NonNull
  public final MaterialButton logoutBtn;

  @NonNull
  public final TextView remainDay;

  @NonNull
  public final TextView serviceType;

  private FragmentSingleIpUseBinding(@NonNull FrameLayout rootView,
      @NonNull Chronometer connectedTimeView, @NonNull TextView currentIpView,
      @NonNull LinearLayout linearLayout, @NonNull LinearLayout linearLayout3,
      @NonNull LinearLayout linearLayout4, @NonNull LinearLayout linearLayout6,
      @NonNull MaterialButton logoutBtn, @NonNull TextView remainDay,
      @NonNull TextView serviceType) {
    this.rootView = rootView;
    this.connectedTimeView = connectedTimeView;
    this.currentIpView = currentIpView;
    this.linearLayout = linearLayout;
    this.linearLayout3 = linearLayout3;
    this.linearLayout4 = linearLayout4;
    this.linearLayout6 = linearLayout6;
    this.logoutBtn = logoutBtn;
    this.remainDay = remainDay;
    this.serviceType = serviceType;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentSingleIpUseBinding inflate(@NonNull LayoutInflater inflater) {
    // Produces a root that stays off-screen until the caller adds it to a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentSingleIpUseBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attachment is left to addView below so that the returned view is the layout root, not the
    // parent that an inflate which attaches would return.
    View root = inflater.inflate(R.layout.fragment_single_ip_use, parent, false);
    // parent may be null only when this flag is false. Otherwise addView throws
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentSingleIpUseBinding bind(@NonNull View rootView) {
    // Each lookup breaks out with the id of the first missing view.
    int id;
    // A break from any null check skips the constructor call and lands after the block with id
    // unchanged.
    missingId: {
      id = R.id.connected_time_view;
      // Each lookup searches beneath the root's children. A view with the right id that is not a
      // Chronometer throws ClassCastException here.
      Chronometer connectedTimeView = ViewBindings.findChildViewById(rootView, id);
      if (connectedTimeView == null) {
        break missingId;
      }

      id = R.id.current_ip_view;
      TextView currentIpView = ViewBindings.findChildViewById(rootView, id);
      if (currentIpView == null) {
        break missingId;
      }

      // The four LinearLayout containers are required just like the text views: a layout lacking
      // any of these ids fails bind even if every other view exists.
      id = R.id.linearLayout;
      LinearLayout linearLayout = ViewBindings.findChildViewById(rootView, id);
      if (linearLayout == null) {
        break missingId;
      }

      id = R.id.linearLayout3;
      LinearLayout linearLayout3 = ViewBindings.findChildViewById(rootView, id);
      if (linearLayout3 == null) {
        break missingId;
      }

      id = R.id.linearLayout4;
      LinearLayout linearLayout4 = ViewBindings.findChildViewById(rootView, id);
      if (linearLayout4 == null) {
        break missingId;
      }

      id = R.id.linearLayout6;
      LinearLayout linearLayout6 = ViewBindings.findChildViewById(rootView, id);
      if (linearLayout6 == null) {
        break missingId;
      }

      id = R.id.logout_btn;
      MaterialButton logoutBtn = ViewBindings.findChildViewById(rootView, id);
      if (logoutBtn == null) {
        break missingId;
      }

      id = R.id.remain_day;
      TextView remainDay = ViewBindings.findChildViewById(rootView, id);
      if (remainDay == null) {
        break missingId;
      }

      id = R.id.service_type;
      TextView serviceType = ViewBindings.findChildViewById(rootView, id);
      if (serviceType == null) {
        break missingId;
      }

      // All nine lookups succeeded. The cast requires the layout root to be a FrameLayout.
      return new FragmentSingleIpUseBinding((FrameLayout) rootView, connectedTimeView,
          currentIpView, linearLayout, linearLayout3, linearLayout4, linearLayout6, logoutBtn,
          remainDay, serviceType);
    }
    // Example: if only service_type is absent, eight lookups succeed, the last one breaks, and the
    // message names service_type's resource.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
