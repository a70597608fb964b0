/*
 * Robolectric test of the login screen with the backend running, plus helpers the other screen
 * tests reuse: type fills the form through the fragment's binding and presses login without
 * waiting, logIn waits for the login screen and then for My Info, and pageOpened finds the browser
 * page the app started. The test covers empty fields, a wrong password, the join page and a good
 * login, and checks the stored tokens and the drawer items before and after.
 */
package com.beldanix.haiip.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.View;

import com.beldanix.haiip.AppHost;
import com.beldanix.haiip.R;
import com.beldanix.haiip.core.ConfigManager;
import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The login screen against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LoginFragmentTest {

    /** Types id and password on the login screen and presses 로그인. */
    static LoginFragment type(AppHost host, String id, String password) {
        // Works on the fragment shown at the moment of the call; the caller does any waiting for
        // the answer.
        LoginFragment f = host.fragment();
        f.binding.userid.setText(id);
        f.binding.password.setText(password);
        f.binding.loginBtn.performClick();
        return f;
    }

    /**
     * Shared by the My Info tests to reach their screen with the account "tester".
     */
    static void logIn(AppHost host) {
        host.waitForScreen(R.id.loginFragment);
        type(host, "tester", "test1234");
        host.waitForScreen(R.id.myInfoFragment);
    }

    /** The page opened with ACTION_VIEW (other starts, e.g. the permission request, skipped). */
    static Intent pageOpened(AppHost host) {
        // Idles the main looper so the activity starts it posts are recorded, then takes started
        // activities one by one until one has ACTION_VIEW; other starts are used up on the way.
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent i; (i = shadowOf(host.activity).getNextStartedActivity()) != null; ) {
            if (Intent.ACTION_VIEW.equals(i.getAction())) return i;
        }
        throw new AssertionError("no page opened");
    }

    @Test
    public void log_in_as_a_user_does() {
        AppHost.backend();
        try (AppHost host = AppHost.start()) {
            host.waitForScreen(R.id.loginFragment);
            ConfigManager cm = ConfigManager.getInstance(host.app);
            Menu drawer = ((NavigationView) host.activity.findViewById(R.id.nav_view)).getMenu();
            // Before login the drawer hides logout and shows coupon connect; after login both
            // flip.
            assertFalse(drawer.findItem(R.id.nav_logout).isVisible());
            assertTrue(drawer.findItem(R.id.nav_coupon_connect).isVisible());

            // empty id: an error on the id, no request
            LoginFragment f = type(host, "", "test1234");
            assertNotNull(f.binding.useridLayout.getError());
            // Loading never shows for an empty field, so no request was sent.
            assertEquals(View.GONE, f.binding.layoutLoading.getVisibility());
            f = type(host, "tester", "");
            // Filling the id clears its earlier error, and the empty password gets one instead.
            assertNull(f.binding.useridLayout.getError());
            assertNotNull(f.binding.passwordLayout.getError());
            assertEquals(View.GONE, f.binding.layoutLoading.getVisibility());

            // wrong password: the server's message, still on the login screen
            f = type(host, "tester", "wrong");
            // Loading shows right after the press, while the request is still pending, and is
            // hidden again once the toast arrives.
            assertEquals(View.VISIBLE, f.binding.layoutLoading.getVisibility());
            host.waitFor("login answer", 10000, () -> ShadowToast.getTextOfLatestToast() != null);
            assertEquals("아이디 또는 비밀번호가 일치하지 않습니다.", ShadowToast.getTextOfLatestToast());
            assertEquals(View.GONE, f.binding.layoutLoading.getVisibility());
            assertEquals(R.id.loginFragment, host.destination());
            // A refused login leaves the access token empty.
            assertEquals("", cm.getAccessToken());

            // join: the vendor's page in the browser
            f.binding.joinBtn.performClick();
            Intent page = pageOpened(host);
            assertTrue(page.getDataString().startsWith("https://m.vendor.example/"));

            type(host, "tester", "test1234");
            host.waitForScreen(R.id.myInfoFragment);
            // A good login stores both tokens, the id as parent id, and the password.
            assertFalse(cm.getAccessToken().isEmpty());
            assertFalse(cm.getRefreshToken().isEmpty());
            assertEquals("tester", cm.getParentId());
            assertEquals("test1234", cm.getPassword());
            assertTrue(drawer.findItem(R.id.nav_logout).isVisible());
            assertFalse(drawer.findItem(R.id.nav_coupon_connect).isVisible());
        }
    }
}
