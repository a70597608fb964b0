package com.beldanix.haiip.core;

/** What the VPN service pushes to a bound screen (IpUseFragment). */
oneway interface IOpenVPNServiceInternalCallback {
    void setIPList(in List iplist);
    void manageClosed();
    void view_message(String msg);
    void another_use(String str_ip, String str_com);
    void ip_disable(String str_ip, String str_com);
    void ip_enable(String str_ip);
    void use_ip_success(String str_ip, long param_t);
}
