package com.beldanix.haiip.fragments;

import androidx.fragment.app.Fragment;

/** The start destination: empty until the first VPN state picks the real screen. */
public class BlankFragment extends Fragment {
}
