package com.beldanix.haiip.fragments;

import androidx.fragment.app.Fragment;

/** PLACEHOLDER */
public class MyInfoFragment extends Fragment {
}
