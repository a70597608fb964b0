/*
 * Holds typed references to the views of the fragment_login layout, whose root must be a
 * FrameLayout. Either inflate overload builds the view tree and passes its root to bind. bind
 * looks up each required child by id in a fixed order and calls the private constructor only once
 * all are found. Callers that already have the tree can call bind directly, and the object keeps
 * only view references, not the inflater or parent.
 */
package com.beldanix.haiip.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.beldanix.haiip.R;

public final class FragmentLoginBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ConstraintLayout containerLogin;

  @NonNull
  public final Guideline guideline;

  @NonNull
  public final LinearLayout idPassForgetForm;

  @NonNull
  public final Button joinBtn;

  @NonNull
  public final FrameLayout layoutLoading;

  @NonNull
  public final Button loginBtn;

  /**
   * Not found by id: bind stores the root view itself here, so this field and getRoot() refer to
   * the same FrameLayout.
   */
  @NonNull
  public final FrameLayout loginForm;

  @NonNull
  public final Button lostPassword;

  @NonNull
  public final TextInputEditText password;

  @NonNull
  public final TextInputLayout passwordLayout;

  @NonNull
  public final NestedScrollView scrollContainer;

  @NonNull
  public final TextInputEditText userid;

  @NonNull
  public final TextInputLayout useridLayout;

  private FragmentLoginBinding(@NonNull FrameLayout rootView,
      @NonNull ConstraintLayout containerLogin, @NonNull Guideline guideline,
      @NonNull LinearLayout idPassForgetForm, @NonNull Button joinBtn,
      @NonNull FrameLayout layoutLoading, @NonNull Button loginBtn, @NonNull FrameLayout loginForm,
      @NonNull Button lostPassword, @NonNull TextInputEditText password,
      @NonNull TextInputLayout passwordLayout, @NonNull NestedScrollView scrollContainer,
      @NonNull TextInputEditText userid, @NonNull TextInputLayout useridLayout) {
    this.rootView = rootView;
    this.containerLogin = containerLogin;
    this.guideline = guideline;
    this.idPassForgetForm = idPassForgetForm;
    this.joinBtn = joinBtn;
    this.layoutLoading = layoutLoading;
    this.loginBtn = loginBtn;
    this.loginForm = loginForm;
    this.lostPassword = lostPassword;
    this.password = password;
    this.passwordLayout = passwordLayout;
    this.scrollContainer = scrollContainer;
    this.userid = userid;
    this.useridLayout = useridLayout;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentLoginBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root gets no layout params from a container and stays detached until the
    // caller adds it.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentLoginBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so the inflater can build the root's layout params. Attachment is
    // always false because an inflate that attaches returns the parent, and bind must receive the
    // layout root.
    View root = inflater.inflate(R.layout.fragment_login, parent, false);
    // Here parent must be non-null: addView is called on it directly, so a null parent throws
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentLoginBinding bind(@NonNull View rootView) {
    // Each lookup breaks out with the id of the first missing view.
    int id;
    // Every complete pass returns from inside this block, so the code after it runs only after a
    // break, with id still holding the failed lookup's id.
    missingId: {
      id = R.id.container_login;
      // The helper searches the root's children, not the root itself, and finds nothing if the
      // root is not a ViewGroup. A match of another class throws ClassCastException on this
      // assignment.
      ConstraintLayout containerLogin = ViewBindings.findChildViewById(rootView, id);
      if (containerLogin == null) {
        break missingId;
      }

      id = R.id.guideline;
      Guideline guideline = ViewBindings.findChildViewById(rootView, id);
      if (guideline == null) {
        break missingId;
      }

      id = R.id.id_pass_forget_form;
      LinearLayout idPassForgetForm = ViewBindings.findChildViewById(rootView, id);
      if (idPassForgetForm == null) {
        break missingId;
      }

      id = R.id.join_btn;
      Button joinBtn = ViewBindings.findChildViewById(rootView, id);
      if (joinBtn == null) {
        break missingId;
      }

      id = R.id.layout_loading;
      FrameLayout layoutLoading = ViewBindings.findChildViewById(rootView, id);
      if (layoutLoading == null) {
        break missingId;
      }

      id = R.id.login_btn;
      Button loginBtn = ViewBindings.findChildViewById(rootView, id);
      if (loginBtn == null) {
        break missingId;
      }

      // The form is the root itself, so no id or null check applies here. A root that is not a
      // FrameLayout throws ClassCastException at this point, before the later lookups run.
      FrameLayout loginForm = (FrameLayout) rootView;

      id = R.id.lost_password;
      Button lostPassword = ViewBindings.findChildViewById(rootView, id);
      if (lostPassword == null) {
        break missingId;
      }

      id = R.id.password;
      TextInputEditText password = ViewBindings.findChildViewById(rootView, id);
      if (password == null) {
        break missingId;
      }

      id = R.id.password_layout;
      TextInputLayout passwordLayout = ViewBindings.findChildViewById(rootView, id);
      if (passwordLayout == null) {
        break missingId;
      }

      id = R.id.scroll_container;
      NestedScrollView scrollContainer = ViewBindings.findChildViewById(rootView, id);
      if (scrollContainer == null) {
        break missingId;
      }

      id = R.id.userid;
      TextInputEditText userid = ViewBindings.findChildViewById(rootView, id);
      if (userid == null) {
        break missingId;
      }

      id = R.id.userid_layout;
      TextInputLayout useridLayout = ViewBindings.findChildViewById(rootView, id);
      if (useridLayout == null) {
        break missingId;
      }

      // Reached only when all twelve lookups succeeded.
      return new FragmentLoginBinding((FrameLayout) rootView, containerLogin, guideline,
          idPassForgetForm, joinBtn, layoutLoading, loginBtn, loginForm, lostPassword, password,
          passwordLayout, scrollContainer, userid, useridLayout);
    }
    // Example: if container_login and guideline exist but id_pass_forget_form does not, id holds
    // the third id here. getResourceName then turns it into the full resource name used in the
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
