package com.beldanix.haiip.fragments;

import androidx.fragment.app.Fragment;

/** PLACEHOLDER */
public class LoginFragment extends Fragment {
}
