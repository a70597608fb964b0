/*
 * Drives MainActivity's navigation drawer under Robolectric through an AppHost that is started
 * before and closed after every test. Each test either selects a menu item or clicks a header
 * button, then checks the Intent the activity started. Where a screen follows, the test builds
 * that activity from the same Intent and works its views. Settings screens write through the app's
 * ConfigManager, and the tests read it back to see what was saved. Static state such as
 * VpnStatus's log buffer is not reset by the host here.
 */
package com.beldanix.haiip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;

import com.beldanix.haiip.activities.AppAllowActivity;
import com.beldanix.haiip.activities.BadgedDrawerArrowDrawable;
import com.beldanix.haiip.activities.ChannelTalkActivity;
import com.beldanix.haiip.activities.ComplainActivity;
import com.beldanix.haiip.activities.DnsSettingActivity;
import com.beldanix.haiip.activities.LogActivity;
import com.beldanix.haiip.activities.MainActivity;
import com.beldanix.haiip.core.ConfigManager;
import com.beldanix.haiip.core.HaiipClientApplication;
import com.beldanix.haiip.core.VpnStatus;
import com.google.android.material.materialswitch.MaterialSwitch;
import com.google.android.material.navigation.NavigationView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** The drawer's screens and help marks, Android TV and the update check, as a user opens them. */
@RunWith(RobolectricTestRunner.class)
public class DrawerTest {

    /**
     * The app, its MainActivity and that activity's controller, created anew for each test.
     */
    private AppHost host;
    /**
     * The app's ConfigManager, used both to seed stored values and to check what a screen saved.
     */
    private ConfigManager config;

    @Before
    public void start() {
        AppHost.backend();
        host = AppHost.start();
        config = ConfigManager.getInstance(host.app);
        // Cleared so that the first getNextStartedActivity in a test returns a start caused by
        // that test.
        shadowOf(host.activity).clearNextStartedActivities();   // the notification permission request
    }

    @After
    public void stop() {
        // Closed after every test, including failed ones, so the next test starts from a new host.
        host.close();
    }

    /** Selects a drawer item; the activity it started, or null. */
    private Intent open(int item) {
        NavigationView nav = host.activity.findViewById(R.id.nav_view);
        // Calls the selection listener directly, as a tap on the item would, without opening the
        // drawer.
        host.activity.onNavigationItemSelected(nav.getMenu().findItem(item));
        // Runs queued main-looper work, so a start the listener posts is recorded before it is
        // read.
        host.pump();
        // getNextStartedActivity consumes what it returns, so each start is seen once; null when
        // the item started nothing, as the inquiry item does while logged out.
        return shadowOf(host.activity).getNextStartedActivity();
    }

    /**
     * Fails unless the intent targets cls, then creates, starts and resumes the activity with that
     * intent, so the screen reads its extras as it would on a device; a null intent fails at
     * getComponent with a NullPointerException.
     */
    private static <T extends Activity> T screen(Class<T> cls, Intent intent) {
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /**
     * The adapter's items as strings, in list order; an empty list gives an empty result.
     */
    private static List<String> items(ListView list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            out.add(String.valueOf(list.getItemAtPosition(i)));
        }
        return out;
    }

    /**
     * Compares the whole data string, so the percent-encoding of query values is checked exactly.
     */
    private static void assertIntent(String action, String data, Intent intent) {
        assertEquals(action, intent.getAction());
        assertEquals(data, intent.getDataString());
    }

    @Test
    public void log_window_shows_logged_and_live_lines() throws Exception {
        // Logged before the screen exists, so the screen must show lines already held in the
        // buffer.
        VpnStatus.logInfo("before opening");
        ActivityController<LogActivity> log = Robolectric.buildActivity(LogActivity.class, open(R.id.nav_logwindow)).setup();
        ListView lines = log.get().findViewById(R.id.log_list);
        assertTrue(items(lines).get(lines.getCount() - 1).endsWith(" I before opening"));

        // Logged off the main thread; after the pump the line must be on screen, so the screen
        // must pass it to the main thread. The join is limited to five seconds.
        Thread service = new Thread(() -> VpnStatus.logWarning("from the service"));
        service.start();
        service.join(5000);
        host.pump();
        assertTrue(items(lines).get(lines.getCount() - 1).endsWith(" W from the service"));

        // After destroy, a new log line must not grow the adapter, which shows the screen stopped
        // listening.
        int count = lines.getAdapter().getCount();
        log.pause().stop().destroy();
        VpnStatus.logInfo("after closing");
        host.pump();
        assertEquals(count, lines.getAdapter().getCount());
    }

    @Test
    public void allowed_apps_lists_installed_app_and_stores_mode_and_list() {
        PackageInfo browser = new PackageInfo();
        browser.packageName = "com.example.browser";
        browser.applicationInfo = new ApplicationInfo();
        browser.applicationInfo.packageName = browser.packageName;
        browser.applicationInfo.nonLocalizedLabel = "예제 브라우저";
        // A single installed app with a label; the list must show that label, and only that app.
        shadowOf(host.app.getPackageManager()).installPackage(browser);

        AppAllowActivity screen = screen(AppAllowActivity.class, open(R.id.nav_allow_app));
        ListView apps = screen.findViewById(R.id.app_allow_list);
        assertEquals(List.of("예제 브라우저"), items(apps));   // not the app itself
        // Include mode, the first row checked, then save; the stored list holds package names, not
        // labels.
        screen.findViewById(R.id.app_allow_include).performClick();
        apps.performItemClick(null, 0, 0);
        screen.findViewById(R.id.app_allow_save_btn).performClick();
        assertTrue(config.getAppAllowIsInclude());
        assertEquals(List.of("com.example.browser"), config.getAppAllowList());
        assertTrue(screen.isFinishing());

        // A reopened screen restores the checked row from the stored list.
        screen = screen(AppAllowActivity.class, open(R.id.nav_allow_app));
        apps = screen.findViewById(R.id.app_allow_list);
        assertTrue(apps.isItemChecked(0));
        // Switching to exclude and saving changes only the mode; the stored list stays the same.
        screen.findViewById(R.id.app_allow_exclude).performClick();
        screen.findViewById(R.id.app_allow_save_btn).performClick();
        assertFalse(config.getAppAllowIsInclude());
        assertEquals(List.of("com.example.browser"), config.getAppAllowList());
    }

    @Test
    public void dns_stores_ip_and_refuses_custom_dns_without_address() {
        // Read first so the test can show that a refused save leaves the stored address untouched.
        String stored_ip = config.getCustomDnsIP();
        DnsSettingActivity screen = screen(DnsSettingActivity.class, open(R.id.nav_dns));
        assertEquals("DNS 설정", screen.getSupportActionBar().getTitle().toString());
        EditText ip = screen.findViewById(R.id.dns_custom_ip);
        assertEquals(stored_ip, ip.getText().toString());
        ((MaterialSwitch) screen.findViewById(R.id.dns_custom_switch)).performClick();
        // A single space is refused like an empty field.
        ip.setText(" ");
        screen.findViewById(R.id.dns_save_btn).performClick();
        // On refusal: a toast asks for a DNS address, nothing is stored, and the screen stays
        // open.
        assertEquals("DNS 주소를 입력해 주세요.", ShadowToast.getTextOfLatestToast());
        assertFalse(config.getDnsCustom());
        assertEquals(stored_ip, config.getCustomDnsIP());
        assertFalse(screen.isFinishing());

        // A valid address stores both the switch and the address, then closes the screen.
        ip.setText("203.0.113.53");
        screen.findViewById(R.id.dns_save_btn).performClick();
        assertTrue(config.getDnsCustom());
        assertEquals("203.0.113.53", config.getCustomDnsIP());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void settings_and_logout_after_the_service_went_away() {
        // With the service connection gone, both settings items still start their screens and
        // logout still reaches the login screen.
        AppHost.serviceGone(host.app);
        assertEquals(DnsSettingActivity.class.getName(), open(R.id.nav_dns).getComponent().getClassName());
        assertEquals(AppAllowActivity.class.getName(), open(R.id.nav_allow_app).getComponent().getClassName());
        open(R.id.nav_logout);
        host.waitForScreen(R.id.loginFragment);
    }

    @Test
    public void pages_and_header_buttons_give_their_intents() {
        // An @ and an & in the values: the pay page query must encode them as %40 and %26, and the
        // nested url parameter is encoded in full.
        config.setParentId("tester@1");
        config.setPassword("a&b");
        assertIntent(Intent.ACTION_VIEW, "https://www.vendor.example/service/myip/myip_cs_contents_new.php"
                + "?myip_id=tester%401&myip_password=a%26b&content=login"
                + "&url=https%3A%2F%2Fm.vendor.example%2Fservice%2Fmyip%2Fpayment.php", open(R.id.nav_pay));
        assertIntent(Intent.ACTION_VIEW, "https://m.vendor.example/bbs/board.php?bo_table=notice", open(R.id.nav_gongji));
        assertIntent(Intent.ACTION_VIEW, "https://m.vendor.example/bbs/board.php?bo_table=myip_faq", open(R.id.nav_faq));

        // Header view 0 is the drawer's only header, with the call and free test buttons.
        View header = ((NavigationView) host.activity.findViewById(R.id.nav_view)).getHeaderView(0);
        header.findViewById(R.id.call_btn).performClick();
        assertIntent(Intent.ACTION_DIAL, "tel:0000000000", shadowOf(host.activity).getNextStartedActivity());
        header.findViewById(R.id.free_test_btn).performClick();
        assertIntent(Intent.ACTION_VIEW, "https://m.vendor.example/service/myip/freetest.php",
                shadowOf(host.activity).getNextStartedActivity());
    }

    @Test
    public void inquiry_only_logged_in_and_pages_carry_myip_id() {
        // Logged out, the inquiry item starts nothing and shows a toast asking to log in, while
        // chat opens regardless and loads its page.
        assertNull(open(R.id.nav_qst));
        assertEquals("먼저 로그인해 주세요.", ShadowToast.getTextOfLatestToast());
        ChannelTalkActivity chat = screen(ChannelTalkActivity.class, open(R.id.nav_chat));
        assertEquals("https://m.vendor.example/service/myip/chat.php",
                shadowOf((WebView) chat.findViewById(R.id.complain_webview)).getLastLoadedUrl());

        // logged in, as the login screen stores it
        config.setAccessToken("token");
        config.setParentId("tester@1");
        // With both a token and a parent id stored, the inquiry page is loaded with myip_id
        // percent-encoded.
        ComplainActivity inquiry = screen(ComplainActivity.class, open(R.id.nav_qst));
        assertEquals("https://m.vendor.example/service/myip/inquiry.php?myip_id=tester%401",
                shadowOf((WebView) inquiry.findViewById(R.id.complain_webview)).getLastLoadedUrl());
    }

    @Test
    public void help_mark_and_badge_drop_after_opening_the_item() {
        MainActivity main = host.activity;
        // logged in, as the login screen sets the drawer
        main.setLogoutMenuVisibility(true);
        main.setCouponConnectVisibility(false);
        NavigationView nav = main.findViewById(R.id.nav_view);
        BadgedDrawerArrowDrawable badge = (BadgedDrawerArrowDrawable) ((Toolbar) main.findViewById(R.id.main_toolbar)).getNavigationIcon();
        // The badge shows how many help marks there are; each marked item ends its title with "
        // N ".
        int marks = HaiipClientApplication.getMain_nav_help_comments().size();
        assertEquals(String.valueOf(marks), badge.getBadge_string());
        assertEquals("DNS 설정   N ", nav.getMenu().findItem(R.id.nav_dns).getTitle().toString());

        // Opening the DNS screen clears only its own mark: its title loses the suffix, the app
        // allow item keeps its suffix, and the badge drops by one.
        screen(DnsSettingActivity.class, open(R.id.nav_dns));
        assertEquals("DNS 설정", nav.getMenu().findItem(R.id.nav_dns).getTitle().toString());
        assertEquals("앱 허용 설정   N ", nav.getMenu().findItem(R.id.nav_allow_app).getTitle().toString());
        assertEquals(String.valueOf(marks - 1), badge.getBadge_string());
        // The visibility set above holds after the mark changes.
        assertTrue(nav.getMenu().findItem(R.id.nav_logout).isVisible());
        assertFalse(nav.getMenu().findItem(R.id.nav_coupon_connect).isVisible());

        // The update check: asked again on resume; the host has no store, so no update flow starts
        host.controller.pause().resume();
        // Runs the work the resume queued, so any update flow would already have been started.
        host.pump();
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    @Config(qualifiers = "television")
    public void tv_has_no_app_bar_and_shows_coupon_button_logged_out() {
        MainActivity main = host.activity;
        assertEquals(View.GONE, main.findViewById(R.id.main_appbar).getVisibility());
        // logged out, as the login screen sets it
        main.setLogoutMenuVisibility(false);
        main.setCouponConnectVisibility(true);
        // The TV buttons follow the same visibility setters as the drawer items.
        assertEquals(View.GONE, main.findViewById(R.id.tv_logout_btn).getVisibility());
        View coupon = main.findViewById(R.id.tv_coupon_connect_btn);
        assertEquals(View.VISIBLE, coupon.getVisibility());
        coupon.performClick();
        host.pump();
        // The dialog is looked up by the tag it is added under, once the pump has run the fragment
        // transaction.
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag("CoupnConnectDialog"));
    }
}
