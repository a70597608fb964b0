package com.beldanix.haiip.activities;

import androidx.appcompat.app.AppCompatActivity;

/** PLACEHOLDER */
public class ChannelTalkActivity extends AppCompatActivity {
}
