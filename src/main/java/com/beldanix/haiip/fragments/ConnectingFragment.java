/*
 * Inflates the connecting layout through BaseFragment and, once the view exists, copies the param1
 * argument into the text view.
 */
package com.beldanix.haiip.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.beldanix.haiip.databinding.FragmentConnectingBinding;

/** Shown while the VPN connects or disconnects: param1 is the text, param2 CONNECTING or DISCONNECTING. */
public class ConnectingFragment extends BaseFragment<FragmentConnectingBinding> {

    @Override
    protected FragmentConnectingBinding getViewBinding(LayoutInflater inflater, ViewGroup container) {
        // false: the view is returned unattached for the fragment to place.
        return FragmentConnectingBinding.inflate(inflater, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Bundle args = getArguments();
        // Without arguments the text keeps whatever the layout sets; a missing param1 key shows an
        // empty string.
        if (args != null) {
            binding.connectingText.setText(args.getString("param1", ""));
        }
    }
}
