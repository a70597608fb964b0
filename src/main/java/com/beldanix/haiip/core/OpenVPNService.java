package com.beldanix.haiip.core;

import android.content.Intent;
import android.net.VpnService;
import android.os.Handler;
import android.os.Looper;

/** PLACEHOLDER, replaced by the VPN service work. */
public class OpenVPNService extends VpnService {
    public static final String START_VPN = "com.beldanix.haiip.START_VPN";

    public class ManageClientMessageHandler extends Handler {
        public ManageClientMessageHandler() {
            super(Looper.getMainLooper());
        }
    }
}
