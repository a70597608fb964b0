package com.beldanix.haiip.api;

import android.os.Handler;
import android.os.Looper;

import com.beldanix.haiip.activities.MainActivity;
import com.beldanix.haiip.core.ConfigManager;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * The backend's Retrofit client. The base URL is the setting haiip.api_base_url (a system
 * property), by default the vendor's address; the login's access token goes with every call.
 * Answers are handed to the main thread, as on a device.
 */
public class HaiipRestClient {

    public static final String DEFAULT_BASE_URL = "https://api.vendor.example/";

    private static HaiipApiService apiService = null;

    public static synchronized HaiipApiService getApiService() {
        if (apiService == null) {
            OkHttpClient client = new OkHttpClient.Builder().addInterceptor(chain -> {
                Request.Builder request = chain.request().newBuilder();
                String token = MainActivity.context_main == null ? ""
                        : ConfigManager.getInstance(MainActivity.context_main).getAccessToken();
                if (token != null && !token.isEmpty()) {
                    request.header("Authorization", "Bearer " + token);
                }
                return chain.proceed(request.build());
            }).build();
            apiService = new Retrofit.Builder()
                    .baseUrl(System.getProperty("haiip.api_base_url", DEFAULT_BASE_URL))
                    .client(client)
                    .callbackExecutor(new Handler(Looper.getMainLooper())::post)
                    .addConverterFactory(GsonConverterFactory.create())
                    .build()
                    .create(HaiipApiService.class);
        }
        return apiService;
    }
}
