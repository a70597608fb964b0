/*
 * Holds typed references to the views of one iplist_dynamic_item row, whose root must be a
 * CheckableLinearLayout. inflate builds the row and passes it to bind. bind finds five children by
 * id and builds the object, or throws naming the first missing id.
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

public final class IplistDynamicItemBinding implements ViewBinding {
  @NonNull
  private final CheckableLinearLayout rootView;

  @NonNull
  public final TextView ip;

  @NonNull
  public final Button ipChangeBtn;

  @NonNull
  public final CheckBox ipChk;

  @NonNull
  public final TextView status;

  @NonNull
  public final TextView useTime;

  private IplistDynamicItemBinding(@NonNull CheckableLinearLayout rootView, @NonNull TextView ip,
      @NonNull Button ipChangeBtn, @NonNull CheckBox ipChk, @NonNull TextView status,
      @NonNull TextView useTime) {
    this.rootView = rootView;
    this.ip = ip;
    this.ipChangeBtn = ipChangeBtn;
    this.ipChk = ipChk;
    this.status = status;
    this.useTime = useTime;
  }

  @Override
  @NonNull
  public CheckableLinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static IplistDynamicItemBinding inflate(@NonNull LayoutInflater inflater) {
    // Leaves the row detached, with no layout params taken from a parent container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static IplistDynamicItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attachment stays off in the inflater so bind receives the row's root view. Passing parent
    // only lets the inflater build layout params for it.
    View root = inflater.inflate(R.layout.iplist_dynamic_item, parent, false);
    // A true flag needs a non-null parent, or addView throws NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static IplistDynamicItemBinding bind(@NonNull View rootView) {
    // Each lookup breaks out with the id of the first missing view.
    int id;
    // Any null lookup breaks to the error path with id naming that view. A complete pass returns
    // from inside the block.
    missingId: {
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

      id = R.id.status;
      TextView status = ViewBindings.findChildViewById(rootView, id);
      if (status == null) {
        break missingId;
      }

      id = R.id.use_time;
      TextView useTime = ViewBindings.findChildViewById(rootView, id);
      if (useTime == null) {
        break missingId;
      }

      // The root cast throws ClassCastException if the layout's root is any other class.
      return new IplistDynamicItemBinding((CheckableLinearLayout) rootView, ip, ipChangeBtn, ipChk,
          status, useTime);
    }
    // Example: if ip and ip_change_btn exist but ip_chk does not, the message names ip_chk, and
    // status and use_time are never checked.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
