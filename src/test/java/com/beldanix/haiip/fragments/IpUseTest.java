/*
 * Robolectric tests that drive the IP-use screens through their widgets: a product bundle starts
 * the VPN and opens the IP list, then rows are checked, used, switched, sorted and all selected,
 * another client takes an IP, the info and auto-change dialogs are filled, and the VPN is shut off
 * by the screen or the drawer. Every test calls AppHost.backend() before AppHost.start() in a
 * try-with-resources, so the host is closed when the test ends. The helpers connect, column, click
 * and current read rows through their child views, so they see only the rows the ListView has laid
 * out, not every adapter item.
 */
package com.beldanix.haiip.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.beldanix.haiip.AppHost;
import com.beldanix.haiip.R;
import com.beldanix.haiip.activities.IPListItem;
import com.beldanix.haiip.core.ConfigManager;
import com.beldanix.haiip.core.ManagerClient;
import com.beldanix.haiip.core.OpenVPNService;
import com.beldanix.haiip.core.Util;
import com.google.android.material.materialswitch.MaterialSwitch;
import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** IP list, single IP, auto change dialog, usage info, disconnect: from the screens. */
@RunWith(RobolectricTestRunner.class)
public class IpUseTest {

    /**
     * Hands the product bundle to the activity, waits for the IP-use screen, then waits for its
     * rows and returns the list for the caller to read.
     */
    static ListView connect(AppHost host, Bundle product) {
        host.activity.prepareVpnService(product);
        host.waitForScreen(R.id.ipUseFragment);
        ListView list = host.fragment().getView().findViewById(R.id.ip_list);
        // The condition needs more than one child, so a product whose list has a single row would
        // run into the 10000 limit here.
        host.waitFor("rows", 10000, () -> list.getChildCount() > 1);
        return list;
    }

    /**
     * Reads the text of view id from each laid-out row in order; with R.id.ip and the three static
     * rows it gives the three IP strings, top row first.
     */
    static List<String> column(ListView list, int id) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            out.add(((TextView) list.getChildAt(i).findViewById(id)).getText().toString());
        }
        return out;
    }

    /**
     * Clicks the first view with this id under the fragment's root, then pumps the host so the
     * click's follow-up work runs before the caller asserts.
     */
    static void click(AppHost host, int id) {
        host.fragment().getView().findViewById(id).performClick();
        host.pump();
    }

    static TextView current(AppHost host) {
        return host.fragment().getView().findViewById(R.id.current_ip_view);
    }

    @Test
    public void ip_list_checks_uses_changes_and_sorts() throws Exception {
        AppHost.backend();
        try (AppHost host = AppHost.start()) {
            ListView list = connect(host, AppHost.product("tester", "vpn-tester", "static", ""));
            // The static product lists its three IPs in ascending order, which the descending sort
            // below reverses.
            assertEquals(Arrays.asList("203.0.113.11", "203.0.113.12", "203.0.113.13"), column(list, R.id.ip));

            // a tap on the second row checks that row's box, and the service keeps the selection
            list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
            // The selection is checked in three places: the row's box, the service binder and the
            // stored config.
            host.pump();
            assertTrue(((CheckBox) list.getChildAt(1).findViewById(R.id.ip_chk)).isChecked());
            assertEquals(Arrays.asList("203.0.113.12"), host.binder().getCheckedIPList());
            assertEquals(Arrays.asList("203.0.113.12"), ConfigManager.getInstance(host.app).getCheckedIP());

            // Row 0's own change button uses that row's IP even though only row 1 is checked.
            list.getChildAt(0).findViewById(R.id.ip_change_btn).performClick();
            host.waitFor("first IP used", 10000, () -> current(host).getText().toString().equals("현재사용IP : 203.0.113.11"));
            assertEquals("사용중", column(list, R.id.status).get(0));

            click(host, R.id.ip_change_btn);           // to the next checked IP
            host.waitFor("checked IP used", 10000, () -> current(host).getText().toString().equals("현재사용IP : 203.0.113.12"));
            assertEquals(Arrays.asList("대기", "사용중"), column(list, R.id.status).subList(0, 2));

            click(host, R.id.sort_menu_btn);
            // The sort button opens a popup; the test takes the latest one and calls its item
            // listener with desc_sort directly.
            PopupMenu sort = ShadowPopupMenu.getLatestPopupMenu();
            shadowOf(sort).getOnMenuItemClickListener().onMenuItemClick(sort.getMenu().findItem(R.id.desc_sort));
            host.waitFor("descending rows", 10000, () -> column(list, R.id.ip).get(0).equals("203.0.113.13"));
            assertEquals(Arrays.asList("203.0.113.13", "203.0.113.12", "203.0.113.11"), column(list, R.id.ip));

            // Select-all checks all three rows, and the same button then shows the deselect label.
            click(host, R.id.all_select_btn);
            assertEquals(3, host.binder().getCheckedIPList().size());
            assertEquals("모두해제", ((TextView) host.fragment().getView().findViewById(R.id.all_select_btn)).getText().toString());

            AppHost.serviceGone(host.app);             // the logout button then does nothing, and the app stays up
            click(host, R.id.logout_btn);
            // With the service gone, the screen stays on the IP-use destination.
            assertEquals(R.id.ipUseFragment, host.destination());
        }
    }

    @Test
    public void another_device_on_an_ip_updates_the_rows() throws Exception {
        AppHost.backend();
        try (AppHost host = AppHost.start()) {
            ListView list = connect(host, AppHost.product("tester", "vpn-tester", "static", ""));
            // another account's device, sharing 203.0.113.13, takes it
            List<Integer> got = new java.util.concurrent.CopyOnWriteArrayList<>();
            // An inner subclass of the service's handler only records each message's what code, so
            // the test can wait on what the second client receives.
            OpenVPNService.ManageClientMessageHandler record = host.service.new ManageClientMessageHandler() {
                @Override public void handleMessage(android.os.Message msg) { got.add(msg.what); }
            };
            // A second ManagerClient for account "other", on its own thread, stands for another
            // device on the same server.
            ManagerClient other = new ManagerClient(record, "other", "other", "static", false, "", "127.0.0.1", "10.8.0.250");
            Thread device = new Thread(other);
            device.start();
            // Waits for a message with what equal to 2 before the other client asks for an IP.
            host.waitFor("other's list", 10000, () -> got.contains(2));
            other.requestUseIp(Util.ip2long("203.0.113.13"));
            host.waitFor("IP disabled", 10000, () -> column(list, R.id.status).get(2).equals("불가"));

            // A long press on the disabled row is answered with a toast naming the IP as in use on
            // another PC.
            list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(2), 2, 0);
            host.waitFor("another use", 10000, () -> "203.0.113.13는 다른 PC에서 사용중입니다.".equals(ShadowToast.getTextOfLatestToast()));

            device.interrupt();                        // the other device leaves: the IP is free again
            host.waitFor("IP enabled", 10000, () -> column(list, R.id.status).get(2).equals("대기"));

            // news of an IP that has no row (the screen's list not yet pushed) changes no row
            ((IpUseFragment) host.fragment()).mCallback.ip_disable("198.51.100.99", "other");
            host.pump();
            // All three rows read "대기", including row 2, which was enabled again when the other
            // device left.
            assertEquals(Arrays.asList("대기", "대기", "대기"), column(list, R.id.status));
        }
    }

    @Test
    public void dynamic_usage_info_and_auto_change_dialog() throws Exception {
        AppHost.backend();
        try (AppHost host = AppHost.start()) {
            // A dynamic product with region "seoul"; its id carries the "-dy" suffix.
            ListView list = connect(host, AppHost.product("tdynamic-dy", "vpn-tdynamic", "dynamic", "seoul"));
            // Waits until the dynamic service name is known, since the info dialog shows it.
            host.waitFor("service list", 10000, () -> !host.activity.getServiceName("dynamic").isEmpty());
            list.getChildAt(1).findViewById(R.id.ip_change_btn).performClick();
            host.waitFor("IP used", 10000, () -> current(host).getText().toString().endsWith("198.51.100.12"));

            click(host, R.id.info_view_btn);
            AlertDialog info = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals("198.51.100.12", ((TextView) info.findViewById(R.id.view_current_ip)).getText().toString());
            // The product line joins the service name and the region with "::".
            assertEquals("유동IP::seoul", ((TextView) info.findViewById(R.id.view_product)).getText().toString());
            assertEquals(View.VISIBLE, info.findViewById(R.id.view_product_end_row).getVisibility());
            assertEquals("2037-12-31 23:59:59", ((TextView) info.findViewById(R.id.view_product_end)).getText().toString());
            info.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            host.pump();

            // The auto-change dialog: switch on and 7 minutes, then confirm.
            click(host, R.id.auto_change_set_btn);
            AlertDialog auto = (AlertDialog) ShadowDialog.getLatestDialog();
            ((MaterialSwitch) auto.findViewById(R.id.auto_change_onoff)).setChecked(true);
            ((android.widget.NumberPicker) auto.findViewById(R.id.auto_change_min)).setValue(7);
            auto.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // The main looper is idled so the service start requested by the confirm is recorded
            // before it is read.
            shadowOf(Looper.getMainLooper()).idle();
            Intent start = shadowOf(host.app).peekNextStartedService();
            assertEquals("com.beldanix.haiip.AUTOCHANGESTART", start.getAction());
            assertEquals(7, start.getIntExtra("change_min", 0));
            // Besides the service intent, the switch state and the minutes are kept in the config.
            assertTrue(ConfigManager.getInstance(host.app).getAutoChange());
            assertEquals(7, ConfigManager.getInstance(host.app).getAutoChangeMin());
        }
    }

    @Test
    public void single_ip_screen_shows_its_ip_and_disconnects() throws Exception {
        AppHost.backend();
        try (AppHost host = AppHost.start()) {
            // The "tester@1" product opens the single-IP screen instead of the list.
            host.activity.prepareVpnService(AppHost.product("tester@1", "vpn-tester-1", "static", ""));
            host.waitForScreen(R.id.singleIpUseFragment);
            host.waitFor("single IP", 10000, () -> current(host).getText().toString().endsWith("203.0.113.21"));
            host.waitFor("service name", 10000, () -> AppHost.texts(host.fragment().getView()).contains("고정IP"));
            // The remaining-days field ends with the " 일" unit.
            assertTrue(((TextView) host.fragment().getView().findViewById(R.id.remain_day)).getText().toString().endsWith(" 일"));

            click(host, R.id.logout_btn);
            host.waitForScreen(R.id.loginFragment);
            // The logout button here ends on the login screen with the VPN off.
            assertFalse(host.binder().isVPNConnected());
        }
    }

    @Test
    public void drawer_logout_disconnects_and_clears_the_login() throws Exception {
        AppHost.backend();
        try (AppHost host = AppHost.start()) {
            // Logs in through the form first, so the drawer's logout later has a session to clear.
            host.waitForScreen(R.id.loginFragment);
            ((TextView) host.fragment().getView().findViewById(R.id.userid)).setText("tester");
            ((TextView) host.fragment().getView().findViewById(R.id.password)).setText("test1234");
            click(host, R.id.login_btn);
            host.waitForScreen(R.id.myInfoFragment);

            connect(host, AppHost.product("tester", "vpn-tester", "static", ""));
            click(host, R.id.logout_btn);              // the IP screen's button: VPN off, still logged in
            host.waitForScreen(R.id.myInfoFragment);
            // After the IP screen's logout, the user is back on My Info.
            assertFalse(host.binder().isVPNConnected());

            connect(host, AppHost.product("tester", "vpn-tester", "static", ""));
            NavigationView drawer = host.activity.findViewById(R.id.nav_view);
            // The drawer's logout item is fired through the menu, which also leaves the VPN off.
            drawer.getMenu().performIdentifierAction(R.id.nav_logout, 0);
            host.waitForScreen(R.id.loginFragment);
            assertFalse(host.binder().isVPNConnected());
            // Both the access token and the parent id are cleared to empty strings.
            assertEquals("", ConfigManager.getInstance(host.app).getAccessToken());
            assertEquals("", ConfigManager.getInstance(host.app).getParentId());
        }
    }
}
