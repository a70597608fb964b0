/*
 * Robolectric tests of My Info after a login: the product list loaded from the backend, a tap that
 * starts the VPN service, the payment prompt for an expired product, and a failed load that offers
 * retry. listed waits for a given product count and checks that loading is hidden, row scrolls a
 * product's row into view by its myip_id, and startedService polls for the service start the app
 * requests. The failure test stops the backend and starts the app with a preset stale token, then
 * restores the backend in finally so that later tests find it running.
 */
package com.beldanix.haiip.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.beldanix.haiip.AppHost;
import com.beldanix.haiip.R;
import com.beldanix.haiip.api.HaiipRestClient;
import com.beldanix.haiip.core.ConfigManager;
import com.google.gson.JsonObject;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** My Info's products from the backend stand-in; connecting, the payment page, retry. */
@RunWith(RobolectricTestRunner.class)
public class MyInfoFragmentTest {

    /**
     * Waits until the adapter holds count products; loading must be gone by then.
     */
    static MyInfoFragment listed(AppHost host, int count) {
        MyInfoFragment f = host.fragment();
        host.waitFor(count + " products", 10000,
                () -> f.binding.myinfoUsedProductList.getAdapter().getItemCount() == count);
        assertEquals(View.GONE, f.binding.layoutLoading.getVisibility());
        return f;
    }

    /** A product's row, scrolled into view; found by its myip_id. */
    static View row(MyInfoFragment f, String myip_id) {
        RecyclerView list = f.binding.myinfoUsedProductList;
        ProductListAdapter adapter = (ProductListAdapter) list.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // Matches on the product's myip_id field, so rows are found by id whatever their
            // order.
            if (myip_id.equals(adapter.getProduct(i).get("myip_id").getAsString())) {
                list.scrollToPosition(i);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));     // a frame lays it out
                return list.findViewHolderForAdapterPosition(i).itemView;
            }
        }
        throw new AssertionError("no product " + myip_id);
    }

    /** The service start the app asks for, taken before the host hands it to the service. */
    static Intent startedService(AppHost host) {
        // Polls for up to 10000 ms of wall time, idling the main looper on each pass; peek leaves
        // the intent in place, and the final get takes it out.
        long end = System.currentTimeMillis() + 10000;
        while (shadowOf(host.app).peekNextStartedService() == null) {
            if (System.currentTimeMillis() > end) fail("no service start");
            shadowOf(Looper.getMainLooper()).idle();
        }
        return shadowOf(host.app).getNextStartedService();
    }

    @Test
    public void products_listed_and_a_tap_connects_with_the_suffixed_id() {
        AppHost.backend();
        try (AppHost host = AppHost.start()) {
            LoginFragmentTest.logIn(host);
            // The account has six products, among them the dynamic "tdynamic" and the expired
            // "told".
            MyInfoFragment f = listed(host, 6);
            View dynamic = row(f, "tdynamic");
            // The row title joins the service name and the product's region name in brackets.
            assertEquals("유동IP (서울 유동)", ((TextView) dynamic.findViewById(R.id.product_name)).getText().toString());
            assertTrue(AppHost.texts(dynamic).contains("사용기한 2037-12-31 23:59:59"));
            assertFalse(AppHost.texts(dynamic).contains("만료"));
            assertTrue(AppHost.texts(row(f, "told")).contains("만료"));

            ConfigManager cm = ConfigManager.getInstance(host.app);
            assertFalse(f.binding.multiUseEnable.isChecked());
            f.binding.multiUseEnable.performClick();
            // Toggling multi-use is saved to the config at once.
            assertTrue(cm.getMultiUse());

            dynamic.performClick();
            Intent start = startedService(host);
            assertEquals("com.beldanix.haiip.START_VPN", start.getAction());
            // The tapped id "tdynamic" gets the dynamic suffix "-dy", giving "tdynamic-dy", while
            // parent_id stays the login id.
            assertEquals("tdynamic-dy", start.getStringExtra("myip_id"));
            assertEquals("tester", start.getStringExtra("parent_id"));
            assertEquals("vpn-tdynamic", start.getStringExtra("password"));
            assertEquals("127.0.0.1", start.getStringExtra("server"));
            assertEquals("dynamic", start.getStringExtra("service_type"));
            assertEquals("seoul", start.getStringExtra("dynamic_product"));
            // The suffixed id is also stored as the config's userid.
            assertEquals("tdynamic-dy", cm.getUserid());
        }
    }

    @Test
    public void an_expired_product_offers_the_payment_page() {
        AppHost.backend();
        try (AppHost host = AppHost.start()) {
            LoginFragmentTest.logIn(host);
            // Tapping the expired row asks about the payment page instead of connecting.
            row(listed(host, 6), "told").performClick();
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals("사용기간이 만료되었습니다. 결제 페이지로 이동하시겠습니까?",
                    ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            Intent page = LoginFragmentTest.pageOpened(host);
            // The payment URL carries the product's myip_id as its query.
            assertEquals("https://m.vendor.example/service/myip/payment.php?myip_id=told", page.getDataString());
            shadowOf(Looper.getMainLooper()).idle();
            // Confirming the payment page starts no VPN service.
            assertNull(shadowOf(host.app).peekNextStartedService());
        }
    }

    @Test
    public void failure_shows_retry_and_retry_loads() throws Exception {
        AppHost.stopBackend();
        // Starting with a token already set opens My Info directly, and the preset multi-use shows
        // on the checkbox.
        try (AppHost host = AppHost.start(cm -> { cm.setAccessToken("stale"); cm.setMultiUse(true); })) {
            host.waitForScreen(R.id.myInfoFragment);
            MyInfoFragment f = host.fragment();
            assertTrue(f.binding.multiUseEnable.isChecked());
            // With no backend the load fails, and retry replaces the loading view.
            host.waitFor("retry", 10000, () -> f.binding.layoutRetry.getVisibility() == View.VISIBLE);
            assertEquals(View.GONE, f.binding.layoutLoading.getVisibility());

            AppHost.backend();      // back, but it does not know the token
            f.binding.myinfoRetryBtn.performClick();
            // A retry press shows loading and hides retry at once, before the request is answered.
            assertEquals(View.VISIBLE, f.binding.layoutLoading.getVisibility());
            assertEquals(View.GONE, f.binding.layoutRetry.getVisibility());
            host.waitFor("retry", 10000, () -> f.binding.layoutRetry.getVisibility() == View.VISIBLE);

            // Logs in through the REST client directly to get a token the backend knows, then
            // stores it so the next retry succeeds.
            JsonObject login = HaiipRestClient.getApiService().apiLogin("tester", "test1234").execute().body();
            ConfigManager.getInstance(host.app).setAccessToken(login.get("access_token").getAsString());
            f.binding.myinfoRetryBtn.performClick();
            listed(host, 6);
            assertEquals(View.GONE, f.binding.layoutRetry.getVisibility());
        } finally {
            // Restores the backend even if an assertion failed above.
            AppHost.backend();
        }
    }
}
