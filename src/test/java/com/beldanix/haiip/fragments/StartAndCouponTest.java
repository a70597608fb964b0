/*
 * Robolectric tests of data fetched at start and of coupon connect from the drawer. The first test
 * lets the app fetch the service-name and suffix maps, then stops the backend, empties the
 * in-memory maps in HaiipClientApplication and starts again, so the names must come from what
 * ConfigManager kept. coupon opens the drawer's coupon item, types the code into the dialog and
 * confirms; the second test sends a blank, an expired and a valid code.
 */
package com.beldanix.haiip.fragments;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.beldanix.haiip.AppHost;
import com.beldanix.haiip.R;
import com.beldanix.haiip.core.ConfigManager;
import com.beldanix.haiip.core.HaiipClientApplication;
import com.google.android.material.navigation.NavigationView;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The service list at start, cached for a start without the backend; coupon connect. */
@RunWith(RobolectricTestRunner.class)
public class StartAndCouponTest {

    @Test
    public void service_list_is_fetched_and_cached_for_a_start_without_backend() {
        AppHost.backend();
        try (AppHost host = AppHost.start()) {
            // The first start fetches the service names and id suffixes and keeps both maps in the
            // config.
            host.waitFor("service list", 10000, () -> !host.activity.getServiceName("static").isEmpty());
            assertEquals("유동IP", host.activity.getServiceName("dynamic"));
            assertEquals("고정IP", ConfigManager.getInstance(host.app).getServiceMap().get("static").getAsString());
            assertEquals("-dy", ConfigManager.getInstance(host.app).getUseridSuffixMap().get("dynamic").getAsString());
        }
        AppHost.stopBackend();
        // Emptying the in-memory maps means anything found on the second start must come from the
        // config.
        HaiipClientApplication.setServiceMap(new JsonObject());
        HaiipClientApplication.setSuffixMap(new JsonObject());
        try (AppHost host = AppHost.start()) {
            host.waitFor("cached service list", 10000, () -> !host.activity.getServiceName("static").isEmpty());
            // The cached map also holds entries beyond static and dynamic, such as the premium
            // ones.
            assertEquals("프리미엄 고정IP", host.activity.getServiceName("premium"));
            assertEquals("프리미엄 유동IP", HaiipClientApplication.getServiceMap().get("dynamic_premium"));
            assertEquals("-dp", HaiipClientApplication.getSuffixMap().get("dynamic_premium"));
        } finally {
            // Restores the backend for later tests even if an assertion fails.
            AppHost.backend();
        }
    }

    /** Drawer -> 쿠폰 접속, the code typed, 접속 pressed. */
    static void coupon(AppHost host, String code) {
        NavigationView drawer = host.activity.findViewById(R.id.nav_view);
        drawer.getMenu().performIdentifierAction(R.id.nav_coupon_connect, 0);
        // Idles so the dialog opened by the drawer item is showing before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.event_coupon)).setText(code);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void coupon_connect_from_the_drawer() {
        AppHost.backend();
        try (AppHost host = AppHost.start()) {
            host.waitForScreen(R.id.loginFragment);
            // Waits for the suffix map, since a coupon connect builds its id with the dynamic
            // suffix.
            host.waitFor("suffixes", 10000, () -> "-dy".equals(HaiipClientApplication.getSuffixMap().get("dynamic")));

            // A code of only spaces counts as empty and gets the prompt toast.
            coupon(host, "  ");
            assertEquals("이벤트 쿠폰 코드를 넣어주십시오.", ShadowToast.getTextOfLatestToast());

            coupon(host, "EVENT-OLD");
            host.waitFor("expired toast", 10000, () -> "만료된 이벤트 쿠폰 코드 입니다.".equals(ShadowToast.getTextOfLatestToast()));

            coupon(host, "EVENT-OK");
            Intent start = MyInfoFragmentTest.startedService(host);
            assertEquals("com.beldanix.haiip.START_VPN", start.getAction());
            // The coupon account "cpn01" plus the dynamic suffix "-dy" gives "cpn01-dy", with the
            // bare account as parent_id.
            assertEquals("cpn01-dy", start.getStringExtra("myip_id"));
            assertEquals("cpn01", start.getStringExtra("parent_id"));
            assertEquals("vpn-cpn01", start.getStringExtra("password"));
            assertEquals("dynamic", start.getStringExtra("service_type"));
        }
    }
}
