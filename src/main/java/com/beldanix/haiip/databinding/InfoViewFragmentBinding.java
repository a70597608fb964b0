/*
 * Holds typed references to the views of the info_view_fragment layout, which must be rooted at a
 * TableLayout. inflate builds the tree and delegates to bind. bind resolves six children by id in
 * order and constructs the object only when none is missing; otherwise it throws with the missing
 * id's resource name.
 */
package com.beldanix.haiip.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Chronometer;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.beldanix.haiip.R;

public final class InfoViewFragmentBinding implements ViewBinding {
  @NonNull
  private final TableLayout rootView;

  @NonNull
  public final TextView viewCurrentIp;

  @NonNull
  public final TextView viewProduct;

  @NonNull
  public final TextView viewProductEnd;

  @NonNull
  public final TableRow viewProductEndRow;

  @NonNull
  public final Chronometer viewVpnElapse;

  @NonNull
  public final TextView viewVpnStart;

  private InfoViewFragmentBinding(@NonNull TableLayout rootView, @NonNull TextView viewCurrentIp,
      @NonNull TextView viewProduct, @NonNull TextView viewProductEnd,
      @NonNull TableRow viewProductEndRow, @NonNull Chronometer viewVpnElapse,
      @NonNull TextView viewVpnStart) {
    this.rootView = rootView;
    this.viewCurrentIp = viewCurrentIp;
    this.viewProduct = viewProduct;
    this.viewProductEnd = viewProductEnd;
    this.viewProductEndRow = viewProductEndRow;
    this.viewVpnElapse = viewVpnElapse;
    this.viewVpnStart = viewVpnStart;
  }

  @Override
  @NonNull
  public TableLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static InfoViewFragmentBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is given, so the root is detached and has no layout params derived from a
    // container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static InfoViewFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is never asked to attach, so the value passed to bind is always the layout
    // root.
    View root = inflater.inflate(R.layout.info_view_fragment, parent, false);
    // Requires a non-null parent whenever this flag is true, because addView is called on it
    // without a check.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static InfoViewFragmentBinding bind(@NonNull View rootView) {
    // Each lookup breaks out with the id of the first missing view.
    int id;
    // id always holds the id of the lookup being attempted, so a break leaves the failed id for
    // the error path below.
    missingId: {
      id = R.id.view_current_ip;
      TextView viewCurrentIp = ViewBindings.findChildViewById(rootView, id);
      if (viewCurrentIp == null) {
        break missingId;
      }

      id = R.id.view_product;
      TextView viewProduct = ViewBindings.findChildViewById(rootView, id);
      if (viewProduct == null) {
        break missingId;
      }

      id = R.id.view_product_end;
      TextView viewProductEnd = ViewBindings.findChildViewById(rootView, id);
      if (viewProductEnd == null) {
        break missingId;
      }

      // The row is required by its own id, separately from view_product_end; a layout lacking
      // either id fails bind.
      id = R.id.view_product_end_row;
      TableRow viewProductEndRow = ViewBindings.findChildViewById(rootView, id);
      if (viewProductEndRow == null) {
        break missingId;
      }

      id = R.id.view_vpn_elapse;
      Chronometer viewVpnElapse = ViewBindings.findChildViewById(rootView, id);
      if (viewVpnElapse == null) {
        break missingId;
      }

      id = R.id.view_vpn_start;
      TextView viewVpnStart = ViewBindings.findChildViewById(rootView, id);
      if (viewVpnStart == null) {
        break missingId;
      }

      // Only reachable once all six views were found. A root that is not a TableLayout throws
      // ClassCastException at this cast.
      return new InfoViewFragmentBinding((TableLayout) rootView, viewCurrentIp, viewProduct,
          viewProductEnd, viewProductEndRow, viewVpnElapse, viewVpnStart);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
