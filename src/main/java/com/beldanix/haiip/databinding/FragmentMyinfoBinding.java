/*
 * Holds typed references to the views of the fragment_myinfo layout, whose root must be a
 * ConstraintLayout. Both inflate overloads build the tree and delegate to bind. bind checks nine
 * child ids in declared order and only then calls the private constructor, so a constructed object
 * never holds a null view. A caller with an existing tree may call bind without inflating.
 */
package com.beldanix.haiip.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.materialswitch.MaterialSwitch;
import com.beldanix.haiip.R;

public final class FragmentMyinfoBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView feedSubhead;

  @NonNull
  public final TextView feedTitle;

  @NonNull
  public final FrameLayout layoutLoading;

  @NonNull
  public final FrameLayout layoutRetry;

  @NonNull
  public final MaterialSwitch multiUseEnable;

  @NonNull
  public final LinearLayout myinfo;

  @NonNull
  public final Button myinfoRetryBtn;

  @NonNull
  public final RecyclerView myinfoUsedProductList;

  @NonNull
  public final SwipeRefreshLayout swipeRefreshProductList;

  private FragmentMyinfoBinding(@NonNull ConstraintLayout rootView, @NonNull TextView feedSubhead,
      @NonNull TextView feedTitle, @NonNull FrameLayout layoutLoading,
      @NonNull FrameLayout layoutRetry, @NonNull MaterialSwitch multiUseEnable,
      @NonNull LinearLayout myinfo, @NonNull Button myinfoRetryBtn,
      @NonNull RecyclerView myinfoUsedProductList,
      @NonNull SwipeRefreshLayout swipeRefreshProductList) {
    this.rootView = rootView;
    this.feedSubhead = feedSubhead;
    this.feedTitle = feedTitle;
    this.layoutLoading = layoutLoading;
    this.layoutRetry = layoutRetry;
    this.multiUseEnable = multiUseEnable;
    this.myinfo = myinfo;
    this.myinfoRetryBtn = myinfoRetryBtn;
    this.myinfoUsedProductList = myinfoUsedProductList;
    this.swipeRefreshProductList = swipeRefreshProductList;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentMyinfoBinding inflate(@NonNull LayoutInflater inflater) {
    // Leaves the new root detached and without layout params taken from a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentMyinfoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachment off keeps the return value equal to the layout root, which bind
    // needs. The parent still informs the root's layout params.
    View root = inflater.inflate(R.layout.fragment_myinfo, parent, false);
    // A true flag with a null parent fails with NullPointerException at addView.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentMyinfoBinding bind(@NonNull View rootView) {
    // Each lookup breaks out with the id of the first missing view.
    int id;
    // The labelled block lets any failed lookup jump straight to the error path below, with id
    // naming that view. Falling off the block's end cannot happen because its last statement
    // returns.
    missingId: {
      id = R.id.feed_subhead;
      TextView feedSubhead = ViewBindings.findChildViewById(rootView, id);
      if (feedSubhead == null) {
        break missingId;
      }

      id = R.id.feed_title;
      TextView feedTitle = ViewBindings.findChildViewById(rootView, id);
      if (feedTitle == null) {
        break missingId;
      }

      id = R.id.layout_loading;
      FrameLayout layoutLoading = ViewBindings.findChildViewById(rootView, id);
      if (layoutLoading == null) {
        break missingId;
      }

      id = R.id.layout_retry;
      FrameLayout layoutRetry = ViewBindings.findChildViewById(rootView, id);
      if (layoutRetry == null) {
        break missingId;
      }

      id = R.id.multi_use_enable;
      // Like every lookup here, a view with this id but of another class fails with
      // ClassCastException rather than a missing-view error.
      MaterialSwitch multiUseEnable = ViewBindings.findChildViewById(rootView, id);
      if (multiUseEnable == null) {
        break missingId;
      }

      id = R.id.myinfo;
      LinearLayout myinfo = ViewBindings.findChildViewById(rootView, id);
      if (myinfo == null) {
        break missingId;
      }

      id = R.id.myinfo_retry_btn;
      Button myinfoRetryBtn = ViewBindings.findChildViewById(rootView, id);
      if (myinfoRetryBtn == null) {
        break missingId;
      }

      id = R.id.myinfo_used_product_list;
      RecyclerView myinfoUsedProductList = ViewBindings.findChildViewById(rootView, id);
      if (myinfoUsedProductList == null) {
        break missingId;
      }

      id = R.id.swipe_refresh_product_list;
      SwipeRefreshLayout swipeRefreshProductList = ViewBindings.findChildViewById(rootView, id);
      if (swipeRefreshProductList == null) {
        break missingId;
      }

      // The root cast throws ClassCastException if the layout's root is not a ConstraintLayout,
      // even after all nine children were found.
      return new FragmentMyinfoBinding((ConstraintLayout) rootView, feedSubhead, feedTitle,
          layoutLoading, layoutRetry, multiUseEnable, myinfo, myinfoRetryBtn, myinfoUsedProductList,
          swipeRefreshProductList);
    }
    // Example: with feed_subhead and feed_title present but layout_loading missing, the break
    // leaves id at layout_loading's id and the message names that resource. Later ids are never
    // checked.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
