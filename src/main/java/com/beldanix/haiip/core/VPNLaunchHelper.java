/*
 * Hands one product's connection settings to the VPN service in two ways: it writes them into the
 * shared ConfigManager, and it also sends them as extras on a START_VPN intent to OpenVPNService.
 * Only the intent carries parent_id and password, while ConfigManager gets the other six values.
 */
package com.beldanix.haiip.core;

import android.content.Context;
import android.content.Intent;

/**
 * Starts OpenVPNService for one product. The connection's values are kept in ConfigManager, where
 * MainActivity.isUseSingleIP and the service read them.
 */
public class VPNLaunchHelper {

    public static void startOpenVpn(String parent_id, String myip_id, String password, String service_type,
                                    boolean is_dynamic_lite, String dynamic_product, String dynamic_product_name,
                                    String server, Context context) {
        // The settings are stored before startService, so they are already in ConfigManager when
        // the service is asked to start.
        ConfigManager cm = ConfigManager.getInstance(context);
        cm.setUserid(myip_id);
        cm.setServiceType(service_type);
        cm.setServer(server);
        cm.setIsDynamicLite(is_dynamic_lite);
        cm.setDynamicProduct(dynamic_product);
        cm.setDynamicProductName(dynamic_product_name);

        Intent intent = new Intent(context, OpenVPNService.class);
        intent.setAction(OpenVPNService.START_VPN);
        intent.putExtra("parent_id", parent_id);
        intent.putExtra("myip_id", myip_id);
        intent.putExtra("password", password);
        intent.putExtra("service_type", service_type);
        intent.putExtra("is_dynamic_lite", is_dynamic_lite);
        intent.putExtra("dynamic_product", dynamic_product);
        intent.putExtra("dynamic_product_name", dynamic_product_name);
        intent.putExtra("server", server);
        context.startService(intent);
    }
}
