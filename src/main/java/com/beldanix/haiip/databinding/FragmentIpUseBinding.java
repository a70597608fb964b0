/*
 * Inflates fragment_ip_use and collects its ten views with the root in one object: a check box,
 * six buttons, a chronometer, a text view and a list view. bind looks the views up one by one in a
 * fixed order. At the first absent view it throws a NullPointerException naming that view's
 * resource; otherwise it casts the root to LinearLayout and builds the binding. The inflate
 * overloads differ only in the parent and whether to attach.
 */
package com.beldanix.haiip.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Chronometer;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.beldanix.haiip.R;

/**
 * Holds the root and the ten views of fragment_ip_use. None may be null once bind returns.
 */
public final class FragmentIpUseBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final CheckBox allSelectBtn;

  @NonNull
  public final Button autoChangeSetBtn;

  @NonNull
  public final Chronometer connectedTimeView;

  @NonNull
  public final TextView currentIpView;

  @NonNull
  public final Button infoViewBtn;

  @NonNull
  public final Button ipChangeBtn;

  @NonNull
  public final ListView ipList;

  @NonNull
  public final Button logoutBtn;

  @NonNull
  public final Button sortMenuBtn;

  @NonNull
  public final Button useTimeInitBtn;

  /**
   * Private: instances come only from bind, which has already checked every view.
   */
  private FragmentIpUseBinding(@NonNull LinearLayout rootView, @NonNull CheckBox allSelectBtn,
      @NonNull Button autoChangeSetBtn, @NonNull Chronometer connectedTimeView,
      @NonNull TextView currentIpView, @NonNull Button infoViewBtn, @NonNull Button ipChangeBtn,
      @NonNull ListView ipList, @NonNull Button logoutBtn, @NonNull Button sortMenuBtn,
      @NonNull Button useTimeInitBtn) {
    this.rootView = rootView;
    this.allSelectBtn = allSelectBtn;
    this.autoChangeSetBtn = autoChangeSetBtn;
    this.connectedTimeView = connectedTimeView;
    this.currentIpView = currentIpView;
    this.infoViewBtn = infoViewBtn;
    this.ipChangeBtn = ipChangeBtn;
    this.ipList = ipList;
    this.logoutBtn = logoutBtn;
    this.sortMenuBtn = sortMenuBtn;
    this.useTimeInitBtn = useTimeInitBtn;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentIpUseBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the layout's root has no container to resolve its layout attributes against,
    // and nothing is attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentIpUseBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The layout is inflated unattached even when attachToParent is true, so bind receives this
    // layout's root and not the parent; the parent must then be non-null for addView.
    View root = inflater.inflate(R.layout.fragment_ip_use, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentIpUseBinding bind(@NonNull View rootView) {
    int id;
    // The labelled block lets any failed lookup jump straight to the error path with id still set
    // to the id being searched.
    missingId: {
      // Lookups run in this order, so when several views are missing the error names only the
      // first, here all_select_btn before the rest.
      id = R.id.all_select_btn;
      CheckBox allSelectBtn = ViewBindings.findChildViewById(rootView, id);
      if (allSelectBtn == null) {
        break missingId;
      }

      id = R.id.auto_change_set_btn;
      Button autoChangeSetBtn = ViewBindings.findChildViewById(rootView, id);
      if (autoChangeSetBtn == null) {
        break missingId;
      }

      id = R.id.connected_time_view;
      Chronometer connectedTimeView = ViewBindings.findChildViewById(rootView, id);
      if (connectedTimeView == null) {
        break missingId;
      }

      id = R.id.current_ip_view;
      TextView currentIpView = ViewBindings.findChildViewById(rootView, id);
      if (currentIpView == null) {
        break missingId;
      }

      id = R.id.info_view_btn;
      Button infoViewBtn = ViewBindings.findChildViewById(rootView, id);
      if (infoViewBtn == null) {
        break missingId;
      }

      id = R.id.ip_change_btn;
      Button ipChangeBtn = ViewBindings.findChildViewById(rootView, id);
      if (ipChangeBtn == null) {
        break missingId;
      }

      id = R.id.ip_list;
      ListView ipList = ViewBindings.findChildViewById(rootView, id);
      if (ipList == null) {
        break missingId;
      }

      id = R.id.logout_btn;
      Button logoutBtn = ViewBindings.findChildViewById(rootView, id);
      if (logoutBtn == null) {
        break missingId;
      }

      id = R.id.sort_menu_btn;
      Button sortMenuBtn = ViewBindings.findChildViewById(rootView, id);
      if (sortMenuBtn == null) {
        break missingId;
      }

      id = R.id.use_time_init_btn;
      Button useTimeInitBtn = ViewBindings.findChildViewById(rootView, id);
      if (useTimeInitBtn == null) {
        break missingId;
      }

      // The cast assumes the layout's root is a LinearLayout; a root of another type throws
      // ClassCastException.
      return new FragmentIpUseBinding((LinearLayout) rootView, allSelectBtn, autoChangeSetBtn,
          connectedTimeView, currentIpView, infoViewBtn, ipChangeBtn, ipList, logoutBtn,
          sortMenuBtn, useTimeInitBtn);
    }
    // Reached only through a break. For example, a layout that lacks ip_list but has the six views
    // looked up before it fails with the name of ip_list.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
