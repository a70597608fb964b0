/*
 * Holds typed references to the views of one iplist_premium_item row, rooted at a
 * CheckableLinearLayout. Each inflate overload builds the row and hands its root to bind. bind
 * looks up seven children in declared order and calls the private constructor only when every one
 * is found. It shares the ip, ip_change_btn, ip_chk and status ids with the dynamic row binding,
 * but also requires computer, remain_day and sub_id, and has no use_time.
 */
package com.beldanix.haiip.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.beldanix.haiip.R;
import com.beldanix.haiip.activities.CheckableLinearLayout;

public final class IplistPremiumItemBinding implements ViewBinding {
  @NonNull
  private final CheckableLinearLayout rootView;

  @NonNull
  public final TextView computer;

  @NonNull
  public final TextView ip;

  @NonNull
  public final Button ipChangeBtn;

  @NonNull
  public final CheckBox ipChk;

  @NonNull
  public final TextView remainDay;

  @NonNull
  public final TextView status;

  @NonNull
  public final TextView subId;

  private IplistPremiumItemBinding(@NonNull CheckableLinearLayout rootView,
      @NonNull TextView computer, @NonNull TextView ip, @NonNull Button ipChangeBtn,
      @NonNull CheckBox ipChk, @NonNull TextView remainDay, @NonNull TextView status,
      @NonNull TextView subId) {
    this.rootView = rootView;
    this.computer = computer;
    this.ip = ip;
    this.ipChangeBtn = ipChangeBtn;
    this.ipChk = ipChk;
    this.remainDay = remainDay;
    this.status = status;
    this.subId = subId;
  }

  @Override
  @NonNull
  public CheckableLinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static IplistPremiumItemBinding inflate(@NonNull LayoutInflater inflater) {
    // Produces a detached row without layout params from a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static IplistPremiumItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating without attachment keeps the returned view equal to the row root that bind
    // expects.
    View root = inflater.inflate(R.layout.iplist_premium_item, parent, false);
    // parent must be non-null when this flag is true, because addView is called on it directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static IplistPremiumItemBinding bind(@NonNull View rootView) {
    // Each lookup breaks out with the id of the first missing view.
    int id;
    // A break here carries the failed lookup's id to the error path after the block. The block
    // itself can only end by returning.
    missingId: {
      id = R.id.computer;
      // Lookups search beneath the root's children only. A match that is not a TextView throws
      // ClassCastException on assignment.
      TextView computer = ViewBindings.findChildViewById(rootView, id);
      if (computer == null) {
        break missingId;
      }

      id = R.id.ip;
      TextView ip = ViewBindings.findChildViewById(rootView, id);
      if (ip == null) {
        break missingId;
      }

      id = R.id.ip_change_btn;
      Button ipChangeBtn = ViewBindings.findChildViewById(rootView, id);
      if (ipChangeBtn == null) {
        break missingId;
      }

      id = R.id.ip_chk;
      CheckBox ipChk = ViewBindings.findChildViewById(rootView, id);
      if (ipChk == null) {
        break missingId;
      }

      id = R.id.remain_day;
      TextView remainDay = ViewBindings.findChildViewById(rootView, id);
      if (remainDay == null) {
        break missingId;
      }

      id = R.id.status;
      TextView status = ViewBindings.findChildViewById(rootView, id);
      if (status == null) {
        break missingId;
      }

      id = R.id.sub_id;
      TextView subId = ViewBindings.findChildViewById(rootView, id);
      if (subId == null) {
        break missingId;
      }

      return new IplistPremiumItemBinding((CheckableLinearLayout) rootView, computer, ip,
          ipChangeBtn, ipChk, remainDay, status, subId);
    }
    // Example: if computer is found but ip is missing, id equals ip's id and the thrown message
    // names that resource.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
