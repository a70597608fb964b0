/*
 * Lists the logged-in account's products, fetched from the backend's my-info call, and turns a tap
 * on one into either a payment prompt or a VPN connection request. onViewCreated ties the
 * multi-use switch to ConfigManager, attaches a ProductListAdapter whose clicks come back to
 * onProductClick, and starts the first load. loadMyInfo lets at most one request run at a time
 * through the pending field, which onDestroyView cancels and clears. loadEnded then settles the
 * loading layout, the refresh spinner and the retry layout, and a successful reply is also kept on
 * MainActivity.myinfo.
 */
package com.beldanix.haiip.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.beldanix.haiip.activities.MainActivity;
import com.beldanix.haiip.api.HaiipRestClient;
import com.beldanix.haiip.core.ConfigManager;
import com.beldanix.haiip.core.HaiipClientApplication;
import com.beldanix.haiip.databinding.FragmentMyinfoBinding;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/** My Info: the account's products from the backend; tapping one connects it. */
public class MyInfoFragment extends BaseFragment<FragmentMyinfoBinding> implements ProductListAdapter.OnProductClickListener {

    /**
     * Page offered, with the product's myip_id, through the activity's confirm dialog when a
     * tapped product is expired.
     */
    static final String PAYMENT_URL = "https://m.vendor.example/service/myip/payment.php";

    private ProductListAdapter adapter;
    /**
     * The request in flight, or null; it stops overlapping loads and is cancelled when the view is
     * destroyed.
     */
    private Call<JsonObject> pending = null;

    @Override
    protected FragmentMyinfoBinding getViewBinding(LayoutInflater inflater, ViewGroup container) {
        return FragmentMyinfoBinding.inflate(inflater, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The fragment assumes a MainActivity host; this screen shows the logout menu and hides
        // the coupon connect entry.
        MainActivity main = (MainActivity) getActivity();
        main.setLogoutMenuVisibility(true);
        main.setCouponConnectVisibility(false);

        ConfigManager cm = ConfigManager.getInstance(main.getApplicationContext());
        // The switch starts from the stored multi-use value and writes each change straight back,
        // so there is no separate save step.
        binding.multiUseEnable.setChecked(cm.getMultiUse());
        binding.multiUseEnable.setOnCheckedChangeListener((button, checked) -> cm.setMultiUse(checked));

        adapter = new ProductListAdapter(main, this);
        binding.myinfoUsedProductList.setLayoutManager(new LinearLayoutManager(getContext()));
        binding.myinfoUsedProductList.addItemDecoration(new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL));
        binding.myinfoUsedProductList.setAdapter(adapter);

        // Pull-to-refresh reloads without the full-screen loading layout because the swipe spinner
        // already shows progress; retry and the first load do show it.
        binding.swipeRefreshProductList.setOnRefreshListener(() -> loadMyInfo(false));
        binding.myinfoRetryBtn.setOnClickListener(v -> loadMyInfo(true));

        loadMyInfo(true);
    }

    @Override
    public void onDestroyView() {
        // After cancel, a late reply sees c.isCanceled() and leaves the destroyed binding alone;
        // clearing pending lets a recreated view load again.
        if (pending != null) {
            pending.cancel();
            pending = null;
        }
        super.onDestroyView();
    }

    /** Fetches the products; loading shows layout_loading, or the pull-to-refresh spinner. */
    private void loadMyInfo(boolean show_loading) {
        if (pending != null) {
            return;     // 이미 요청 중
        }
        // The retry layout is hidden as each attempt starts; loadEnded shows it again only on
        // failure.
        binding.layoutRetry.setVisibility(View.GONE);
        if (show_loading) {
            binding.layoutLoading.setVisibility(View.VISIBLE);
        }

        Call<JsonObject> call = HaiipRestClient.getApiService().apiMyInfo();
        // Set before enqueue, so a refresh or retry that arrives while this call runs returns
        // early.
        pending = call;
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> c, Response<JsonObject> response) {
                // A cancelled call or a destroyed view must not touch binding; onDestroyView has
                // already cleared pending in that case.
                if (c.isCanceled() || getView() == null) return;
                pending = null;
                JsonObject body = response.body();
                // Success needs an HTTP 2xx, a body, result equal to OK in any letter case and a
                // products array; anything else, including OK without that array, shows retry.
                if (response.isSuccessful() && body != null
                        && "OK".equalsIgnoreCase(LoginFragment.str(body, "result"))
                        && body.has("products") && body.get("products").isJsonArray()) {
                    ((MainActivity) getActivity()).myinfo = body;
                    // Non-object entries are skipped, e.g. an array of an object, a null and an
                    // object gives two rows.
                    List<JsonObject> products = new ArrayList<>();
                    for (JsonElement e : body.getAsJsonArray("products")) {
                        if (e.isJsonObject()) products.add(e.getAsJsonObject());
                    }
                    adapter.setProducts(products);
                    loadEnded(false);
                } else {
                    loadEnded(true);
                }
            }

            @Override
            public void onFailure(Call<JsonObject> c, Throwable t) {
                if (c.isCanceled() || getView() == null) return;
                pending = null;
                loadEnded(true);
            }
        });
    }

    /**
     * Common end of every load; on failure the list is emptied so only the retry layout remains,
     * while success keeps the rows setProducts just placed.
     */
    private void loadEnded(boolean failed) {
        if (failed) {
            adapter.setProducts(new ArrayList<>());     // 다시 시도 버튼만 보이게
        }
        binding.layoutLoading.setVisibility(View.GONE);
        binding.swipeRefreshProductList.setRefreshing(false);
        binding.layoutRetry.setVisibility(failed ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onProductClick(JsonObject product) {
        MainActivity main = (MainActivity) getActivity();
        // A click that arrives after the fragment lost its activity has nothing to act on.
        if (main == null) return;
        String myip_id = LoginFragment.str(product, "myip_id");

        if (ProductListAdapter.isExpired(product)) {
            HashMap<String, String> input = new HashMap<>();
            input.put("myip_id", myip_id);
            main.alert_confirm_open_url(main, "사용기간이 만료되었습니다. 결제 페이지로 이동하시겠습니까?", PAYMENT_URL, input);
            return;
        }

        // 쿠폰 접속과 같이: 상품에 맞는 suffix 가 있을 때만 붙인다.
        String service_type = LoginFragment.str(product, "product");
        String new_userid = myip_id;
        // The map is keyed by the product's service type; e.g. myip_id "abc" with an entry mapping
        // that type to "-x" sends "abc-x", and with no entry "abc" is sent unchanged.
        HashMap suffixmaps = HaiipClientApplication.getSuffixMap();
        if (suffixmaps.get(service_type) != null) {
            new_userid += suffixmaps.get(service_type);
        }

        Context app = main.getApplicationContext();
        JsonElement lite = product.get("is_dynamic_lite");

        Bundle info = new Bundle();
        // parent_id comes from the stored login, not from the product.
        info.putString("parent_id", ConfigManager.getInstance(app).getParentId());
        info.putString("myip_id", new_userid);
        info.putString("password", LoginFragment.str(product, "password"));
        info.putString("server", LoginFragment.str(product, "server_ip"));
        info.putString("service_type", service_type);
        // True only when the field exists, is not JSON null and reads as true; a missing field
        // gives false instead of an exception.
        info.putBoolean("is_dynamic_lite", lite != null && !lite.isJsonNull() && lite.getAsBoolean());
        info.putString("dynamic_product", LoginFragment.str(product, "dynamic_product"));
        info.putString("dynamic_product_name", LoginFragment.str(product, "dynamic_product_name"));
        main.prepareVpnService(info);
    }
}
