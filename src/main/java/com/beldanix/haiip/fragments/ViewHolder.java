package com.beldanix.haiip.fragments;

import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

/** The views of one IpListAdapter row; only those of the row's layout are set. */
class ViewHolder {
    CheckBox chkbox;
    TextView ip;
    TextView idnum;
    TextView sub_id;
    TextView status;
    TextView use_time;
    TextView remain_day;
    TextView computer;
    Button ip_change_btn;
}
