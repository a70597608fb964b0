package com.beldanix.haiip.core;

import android.content.Intent;
import android.net.VpnService;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.List;

/** SKELETON: the binder and actions; the connection itself is being written. */
public class OpenVPNService extends VpnService {
    public static final String START_SERVICE = "com.beldanix.haiip.START_SERVICE";
    public static final String START_VPN = "com.beldanix.haiip.START_VPN";
    public static final String AUTOCHANGESTART = "com.beldanix.haiip.AUTOCHANGESTART";
    public static final String AUTOCHANGESTOP = "com.beldanix.haiip.AUTOCHANGESTOP";

    private final IOpenVPNServiceInternal.Stub mBinder = new IOpenVPNServiceInternal.Stub() {
        @Override public boolean isVPNConnected() { return false; }
        @Override public void stopVPN(boolean replaceConnection) { }
        @Override public void registerCallback(IOpenVPNServiceInternalCallback cb) { }
        @Override public void unregisterCallback(IOpenVPNServiceInternalCallback cb) { }
        @Override public void manage_requestUseIP(long ip) { }
        @Override public void setCheckedIPList(List<String> checked_ip_list) { }
        @Override public List<String> getCheckedIPList() { return new ArrayList<>(); }
        @Override public void checked_ip_change_request() { }
        @Override public void setClearUseHistory() { }
        @Override public void request_random_SetIPList() { }
        @Override public void request_asc_SetIPList() { }
        @Override public void request_desc_SetIPList() { }
        @Override public void requestSetIPList() { }
        @Override public long getVpnStartTime() { return 0; }
        @Override public long getVpnElapseTime() { return 0; }
        @Override public long getVpnDynamicExpireTime() { return 0; }
        @Override public String getCurrentUseIP() { return ""; }
        @Override public String getServiceType() { return ""; }
        @Override public String getDynamicProduct() { return ""; }
        @Override public String getDynamicProductName() { return ""; }
    };

    @Override
    public IBinder onBind(Intent intent) {
        if (intent != null && START_SERVICE.equals(intent.getAction())) {
            return mBinder;
        }
        return super.onBind(intent);
    }

    public class ManageClientMessageHandler extends Handler {
        public ManageClientMessageHandler() {
            super(Looper.getMainLooper());
        }
    }
}
