package com.beldanix.haiip.core;

import com.beldanix.haiip.core.IOpenVPNServiceInternalCallback;

/** The binder OpenVPNService returns for the action com.beldanix.haiip.START_SERVICE. */
interface IOpenVPNServiceInternal {
    boolean isVPNConnected();
    void stopVPN(boolean replaceConnection);
    void registerCallback(IOpenVPNServiceInternalCallback cb);
    void unregisterCallback(IOpenVPNServiceInternalCallback cb);
    void manage_requestUseIP(long ip);
    void setCheckedIPList(in List<String> checked_ip_list);
    List<String> getCheckedIPList();
    void checked_ip_change_request();
    void setClearUseHistory();
    void request_random_SetIPList();
    void request_asc_SetIPList();
    void request_desc_SetIPList();
    void requestSetIPList();
    long getVpnStartTime();
    long getVpnElapseTime();
    long getVpnDynamicExpireTime();
    String getCurrentUseIP();
    String getServiceType();
    String getDynamicProduct();
    String getDynamicProductName();
}
