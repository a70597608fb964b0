/*
 * Runs OpenVPNService end to end as MainActivity drives it. Each test starts the backend and an
 * AppHost, which may be seeded with ConfigManager values, then connects through prepareVpnService.
 * The service works on other threads, so tests poll the Recorder, the screen texts and the
 * destinations with time limits. The tests cover multi-IP listing and changes, failed auth, a
 * disconnect from the server, the list layout for each product type, timed auto change, and a
 * refused VpnService.prepare.
 */
package com.beldanix.haiip.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.VpnService;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.widget.TextView;

import com.beldanix.haiip.AppHost;
import com.beldanix.haiip.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/** The VPN service: connect, IP list, auto change, manager events, no VPN support; the service against the stand-ins, joined from MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class VpnServiceTest {

    /** Connects "tester" (static, three IPs) from MainActivity up to the IP screen. */
    private static Recorder connect(AppHost host) throws Exception {
        Recorder rec = new Recorder();
        // Registered before connecting, so the first list push is recorded.
        host.binder().registerCallback(rec);
        host.activity.prepareVpnService(AppHost.product("tester", "vpn-tester", "static", ""));
        host.waitForScreen(R.id.ipUseFragment);
        // Ready once the IP screen is shown and the three-item list has arrived, within ten
        // seconds.
        host.waitFor("IP list", 10000, () -> rec.list != null && rec.list.size() == 3);
        return rec;
    }

    private static void waitForUse(AppHost host, Recorder rec, String ip) {
        host.waitFor(ip + " in use", 10000, () -> ip.equals(rec.used));
    }

    private static List<String> screen(AppHost host) {
        return AppHost.texts(host.fragment().getView());
    }

    /**
     * A mutable ArrayList, the type the ConfigManager setters are given here.
     */
    private static ArrayList<String> list(String... items) {
        return new ArrayList<>(Arrays.asList(items));
    }

    @Test
    public void multi_ip_product_lists_uses_and_changes_to_next_checked_ip() throws Exception {
        AppHost.backend();
        try (AppHost host = AppHost.start(cm -> {
            cm.setCheckedIP(list("203.0.113.11", "203.0.113.13"));
            cm.setDnsCustom(true);
            cm.setCustomDnsIP("192.0.2.53");
            cm.setAppAllowIsInclude(true);
            // Includes a package that is not installed; the log must list both names as stored.
            cm.setAppAllowList(list("com.beldanix.haiip", "com.example.missing"));
        })) {
            Recorder rec = connect(host);
            IOpenVPNServiceInternal service = host.binder();
            assertTrue(service.isVPNConnected());
            assertEquals(list("203.0.113.11", "203.0.113.12", "203.0.113.13"), rec.ips());
            List<Object> checked = new ArrayList<>();
            for (Map m : rec.list) checked.add(m.get("checked"));
            // The checked flags follow the two stored checked IPs: first and third set, second
            // clear.
            assertEquals(Arrays.asList(1, 0, 1), checked);
            assertTrue(screen(host).contains("203.0.113.12"));
            // The log shows the DNS and app settings that were applied on connect.
            String log = String.join("\n", VpnStatus.getlogbuffer());
            assertTrue(log, log.contains("DNS: 192.0.2.53 (사용자 지정)"));
            assertTrue(log, log.contains("앱 설정(포함): com.beldanix.haiip, com.example.missing"));

            // Use is requested by numeric address; success is shown by the callback, then the
            // screen text, then the stored last-used IP.
            service.manage_requestUseIP(Util.ip2long("203.0.113.11"));
            waitForUse(host, rec, "203.0.113.11");
            host.waitFor("current IP shown", 10000, () -> screen(host).contains("현재사용IP : 203.0.113.11"));
            assertEquals("203.0.113.11", ConfigManager.getInstance(host.app).getLastUseIP());

            service.checked_ip_change_request();      // skips the unchecked .12
            waitForUse(host, rec, "203.0.113.13");
            service.checked_ip_change_request();      // wraps
            waitForUse(host, rec, "203.0.113.11");
            assertEquals("203.0.113.11", service.getCurrentUseIP());
        }
    }

    @Test
    public void wrong_vpn_password_ends_in_auth_failed_and_login() throws Exception {
        AppHost.backend();
        try (AppHost host = AppHost.start()) {
            List<Integer> screens = new CopyOnWriteArrayList<>();
            // Records every destination, so passing through the connecting screen can be asserted
            // even though the test ends on login.
            host.activity.findNavController().addOnDestinationChangedListener((c, d, a) -> screens.add(d.getId()));
            host.activity.prepareVpnService(AppHost.product("tester", "wrong", "static", ""));
            host.waitFor("AUTH_FAILED", 15000, () -> VpnStatus.getLastLevel() == ConnectionStatus.LEVEL_AUTH_FAILED);
            host.waitForScreen(R.id.loginFragment);
            Thread.sleep(500);                         // the client's EXITING must not override it
            host.pump();
            // The last clean message stays AUTH_FAILED after the wait.
            assertEquals("AUTH_FAILED", VpnStatus.getLastCleanLogMessage(host.app));
            assertTrue(screens.contains(R.id.connectingFragment));
            assertEquals(R.id.loginFragment, host.destination());
            assertTrue(ShadowToast.showedToast("인증에 실패하였습니다."));
            assertFalse(host.binder().isVPNConnected());
        }
    }

    private static String rest(String path, String token, String form) throws Exception {
        // POSTs a form, with a bearer token when one is given; getInputStream throws on an HTTP
        // error status, so a failed call fails the test.
        HttpURLConnection c = (HttpURLConnection) new URL(AppHost.API + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        if (token != null) c.setRequestProperty("Authorization", "Bearer " + token);
        try (OutputStream out = c.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void manager_disconnect_shows_its_message_and_disconnects() throws Exception {
        AppHost.stopBackend();                         // a fresh backend: no other live login of the account
        AppHost.backend();
        String login = rest("app/login", null, "userid=tester&password=test1234");
        // Pulls the hex token out of the JSON body; if nothing matches, replaceAll returns the
        // whole body.
        String token = login.replaceAll(".*\"access_token\": *\"([0-9a-f]+)\".*", "$1");
        try (AppHost host = AppHost.start(cm -> cm.setAccessToken(token))) {
            Recorder rec = connect(host);
            rest("app/logout", token, "");            // the manager sends DISCONNECT to the account's sessions
            // The disconnect ends on the my info screen with a toast that the server cut the
            // connection; the same message reaches the callback and the log as a warning.
            host.waitForScreen(R.id.myInfoFragment);
            assertTrue(ShadowToast.showedToast("서버에서 연결을 끊었습니다."));
            assertTrue(rec.events.contains("view_message 서버에서 연결을 끊었습니다."));
            assertTrue(String.join("\n", VpnStatus.getlogbuffer()).contains("W 서버에서 연결을 끊었습니다."));
            assertEquals(ConnectionStatus.LEVEL_NOTCONNECTED, VpnStatus.getLastLevel());
            assertFalse(host.binder().isVPNConnected());
        }
    }

    @Test
    public void manager_client_reads_each_list_layout_from_the_manager() throws Exception {
        AppHost.backend();
        OpenVPNService service = Robolectric.buildService(OpenVPNService.class).create().get();
        // Expiry in seconds since the epoch, parsed in the JVM's default time zone.
        long end = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2037-12-31 23:59:59").getTime() / 1000;
        String[][] cases = {   // login id, type, product, items, first IP, key, its value
                {"tester", "static", "", "3", "203.0.113.11", "idnum", "1"},
                {"tpremium", "premium", "", "3", "203.0.113.31", "sub_id", "tpremium-a"},
                {"tdynamic-dy", "dynamic", "seoul", "3", "198.51.100.11", "list_name", "서울 강남"},
                {"tdpremium-dp", "dynamic_premium", "busan", "2", "198.51.100.21", "list_name", "부산1"}};
        for (String[] c : cases) {
            List<Message> got = new CopyOnWriteArrayList<>();
            OpenVPNService.ManageClientMessageHandler handler = service.new ManageClientMessageHandler() {
                // Each message is copied with Message.obtain because the looper recycles the
                // original after dispatch.
                @Override public void handleMessage(Message msg) { got.add(Message.obtain(msg)); }
            };
            // A ManagerClient on its own thread, connecting for the case's login, type and
            // product.
            Thread thread = new Thread(new ManagerClient(handler, "tester", c[0], c[1], false, c[2], "127.0.0.1", "10.8.0.200"));
            thread.start();
            // Dynamic types must also send message 5, whose value is checked against the expiry.
            boolean dynamic = c[1].startsWith("dynamic");
            long deadline = System.currentTimeMillis() + 10000;
            Message list = null, expire = null;
            // Idles the main looper and scans the copies until both wanted messages have arrived
            // or ten seconds pass.
            while ((list == null || dynamic && expire == null) && System.currentTimeMillis() < deadline) {
                shadowOf(Looper.getMainLooper()).idle();
                for (Message m : got) {
                    if (m.what == 2) list = m;
                    if (m.what == 5) expire = m;
                }
                Thread.sleep(20);
            }
            // Interrupted and joined with a two-second limit so the client thread ends before the
            // next case starts.
            thread.interrupt();
            thread.join(2000);
            assertNotNull(c[0], list);
            List<Map> items = (List<Map>) list.obj;
            assertEquals(c[0], Integer.parseInt(c[3]), items.size());
            assertEquals(c[0], c[4], Recorder.ip(items.get(0)));
            // Compared as strings, since the value's type differs from case to case.
            assertEquals(c[0], c[6], String.valueOf(items.get(0).get(c[5])));
            if (dynamic) assertEquals(c[0], end, expire.obj);
        }
    }

    @Test
    public void auto_change_moves_to_next_checked_ip_every_n_minutes_until_stopped() throws Exception {
        AppHost.backend();
        try (AppHost host = AppHost.start(cm -> {
            cm.setCheckedIP(list("203.0.113.11", "203.0.113.12"));
            cm.setAutoChange(true);                    // saved setting: resumed on connect
            cm.setAutoChangeMin(3);
        })) {
            Recorder rec = connect(host);
            // idleFor moves the main looper's clock three minutes ahead and runs the timer, so the
            // first change goes to the first checked IP and the next to the second.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3));
            waitForUse(host, rec, "203.0.113.11");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3));
            waitForUse(host, rec, "203.0.113.12");

            // Stopped; ten more minutes pass, and only the two earlier uses are recorded.
            host.activity.auto_change_process(false, 3);
            host.pump();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10));
            Thread.sleep(500);
            host.pump();
            assertEquals(2, rec.events.stream().filter(e -> e.startsWith("use ")).count());

            // Restarted at one minute, so one minute later the change wraps to the first checked
            // IP.
            host.activity.auto_change_process(true, 1);
            host.pump();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
            waitForUse(host, rec, "203.0.113.11");
        }
    }

    @Implements(VpnService.class)
    public static class RefusingVpnService extends ShadowVpnService {
        @Implementation
        protected static Intent prepare(Context context) {
            throw new IllegalStateException("always-on VPN of another app");
        }
    }

    @Test
    @Config(shadows = RefusingVpnService.class)
    public void vpn_not_supported_shows_the_error_dialog() throws Exception {
        AppHost.backend();
        try (AppHost host = AppHost.start()) {
            host.activity.prepareVpnService(AppHost.product("tester", "vpn-tester", "static", ""));
            host.pump();
            // The dialog shows the lockdown string resource; no service is started and no VPN is
            // connected.
            TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
            assertEquals(host.app.getString(R.string.vpn_not_supported_during_lockdown), message.getText().toString());
            assertEquals(null, shadowOf(host.app).getNextStartedService());
            assertFalse(host.binder().isVPNConnected());
        }
    }
}
