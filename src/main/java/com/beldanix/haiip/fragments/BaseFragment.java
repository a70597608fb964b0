/*
 * Gives subclasses a typed view binding: onCreateView asks getViewBinding for it, stores it in
 * binding and returns its root as the fragment's view.
 */
package com.beldanix.haiip.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.viewbinding.ViewBinding;

/** A fragment whose view is its ViewBinding's root; binding is set from onCreateView on. */
public abstract class BaseFragment<T extends ViewBinding> extends Fragment {

    protected T binding;

    protected abstract T getViewBinding(LayoutInflater inflater, ViewGroup container);

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // This must run before binding is read; subclasses use it from onViewCreated on, which
        // comes after this.
        binding = getViewBinding(inflater, container);
        return binding.getRoot();
    }
}
