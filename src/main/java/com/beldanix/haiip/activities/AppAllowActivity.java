package com.beldanix.haiip.activities;

import androidx.appcompat.app.AppCompatActivity;

/** PLACEHOLDER */
public class AppAllowActivity extends AppCompatActivity {
}
