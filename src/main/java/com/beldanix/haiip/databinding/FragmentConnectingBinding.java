/*
 * Inflates fragment_connecting, looks up its progress bar and text view by id, and keeps them
 * together with the root in one object. inflate always builds the view unattached and adds it to
 * the parent itself only when asked. bind does the lookups in order and fails on the first missing
 * view.
 */
package com.beldanix.haiip.databinding;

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

import com.beldanix.haiip.R;

/**
 * Holds the root and the two views of fragment_connecting. None may be null once bind returns.
 */
public final class FragmentConnectingBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ProgressBar connectingProgress;

  @NonNull
  public final TextView connectingText;

  private FragmentConnectingBinding(@NonNull LinearLayout rootView,
      @NonNull ProgressBar connectingProgress, @NonNull TextView connectingText) {
    this.rootView = rootView;
    this.connectingProgress = connectingProgress;
    this.connectingText = connectingText;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentConnectingBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentConnectingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false here and calling addView below means the inflated layout itself reaches bind,
    // which it needs; parent must be non-null when attachToParent is true.
    View root = inflater.inflate(R.layout.fragment_connecting, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentConnectingBinding bind(@NonNull View rootView) {
    int id;
    // Each lookup sets id before searching, so after a break id names the view that was not found.
    missingId: {
      id = R.id.connecting_progress;
      ProgressBar connectingProgress = ViewBindings.findChildViewById(rootView, id);
      if (connectingProgress == null) {
        break missingId;
      }

      id = R.id.connecting_text;
      TextView connectingText = ViewBindings.findChildViewById(rootView, id);
      if (connectingText == null) {
        break missingId;
      }

      return new FragmentConnectingBinding((LinearLayout) rootView, connectingProgress,
          connectingText);
    }
    // The resource name of that id goes into the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
