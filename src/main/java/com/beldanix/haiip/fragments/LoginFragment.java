/*
 * Checks the id and password fields, sends them to the backend with apiLogin and handles the
 * answer in the callback. A reply whose result is OK stores the tokens, parent id and password in
 * ConfigManager, switches MainActivity's menus and navigates to My Info. Any other reply, or a
 * network failure, shows a toast. A loading overlay both shows progress and marks a request in
 * flight, so repeated taps send only one request at a time. The join and lost-password buttons
 * open their pages in a browser.
 */
package com.beldanix.haiip.fragments;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Toast;

import com.beldanix.haiip.R;
import com.beldanix.haiip.activities.MainActivity;
import com.beldanix.haiip.api.HaiipRestClient;
import com.beldanix.haiip.core.ConfigManager;
import com.beldanix.haiip.databinding.FragmentLoginBinding;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/** The login screen: id and password to the backend, then My Info. */
public class LoginFragment extends BaseFragment<FragmentLoginBinding> {

    static final String JOIN_URL = "https://m.vendor.example/member/join.php";
    static final String LOST_PASSWORD_URL = "https://m.vendor.example/member/find_idpw.php";

    @Override
    protected FragmentLoginBinding getViewBinding(LayoutInflater inflater, ViewGroup container) {
        return FragmentLoginBinding.inflate(inflater, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        MainActivity main = (MainActivity) getActivity();
        // This is the logged-out state: the logout menu is hidden and coupon connect is shown; a
        // successful login flips both.
        main.setLogoutMenuVisibility(false);
        main.setCouponConnectVisibility(true);

        binding.loginBtn.setOnClickListener(v -> attemptLogin());
        // Returning true for the keyboard's done action consumes it, so done submits like the
        // login button; other actions are left to the default handling.
        binding.password.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                attemptLogin();
                return true;
            }
            return false;
        });
        binding.joinBtn.setOnClickListener(v -> openPage(JOIN_URL));
        binding.lostPassword.setOnClickListener(v -> openPage(LOST_PASSWORD_URL));
    }

    /**
     * When no app can handle the view intent, a toast is shown instead of crashing.
     */
    private void openPage(String url) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(getContext(), "웹 브라우저가 없습니다.", Toast.LENGTH_SHORT).show();
        }
    }

    private void attemptLogin() {
        // The overlay is visible from just before the call until its callback, so this drops a
        // second attempt while one is pending.
        if (binding.layoutLoading.getVisibility() == View.VISIBLE) {
            return;     // 이미 요청 중
        }
        binding.useridLayout.setError(null);
        binding.passwordLayout.setError(null);

        // Only the id is trimmed; spaces in the password are kept as typed.
        String userid = binding.userid.getText() == null ? "" : binding.userid.getText().toString().trim();
        String password = binding.password.getText() == null ? "" : binding.password.getText().toString();

        if (userid.isEmpty()) {
            binding.useridLayout.setError("아이디를 입력해 주세요.");
            binding.userid.requestFocus();
            return;
        }
        if (password.isEmpty()) {
            binding.passwordLayout.setError("비밀번호를 입력해 주세요.");
            binding.password.requestFocus();
            return;
        }

        binding.layoutLoading.setVisibility(View.VISIBLE);
        // The application context outlives this fragment, so the callback can still write
        // ConfigManager and show toasts after the view is gone.
        Context app = requireContext().getApplicationContext();

        HaiipRestClient.getApiService().apiLogin(userid, password).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                // If the fragment's view is gone the reply is ignored, even a successful login.
                if (getView() == null) return;
                binding.layoutLoading.setVisibility(View.GONE);

                // A non-2xx reply can still carry a JSON body with result and message, so it is
                // parsed too.
                JsonObject body = response.isSuccessful() ? response.body() : errorBody(response);
                if (body != null && "OK".equalsIgnoreCase(str(body, "result"))) {
                    ConfigManager cm = ConfigManager.getInstance(app);
                    cm.setAccessToken(str(body, "access_token"));
                    cm.setRefreshToken(str(body, "refresh_token"));
                    cm.setParentId(str(body, "parent_id"));
                    cm.setPassword(password);

                    MainActivity main = (MainActivity) getActivity();
                    main.setLogoutMenuVisibility(true);
                    main.setCouponConnectVisibility(false);
                    main.setMainNavigate(R.id.action_global_myInfoFragment);
                } else {
                    // The server's message is shown when present; otherwise, including when no
                    // JSON came back, a generic failure text is used.
                    String message = body == null ? "" : str(body, "message");
                    if (message.isEmpty()) {
                        message = "로그인에 실패하였습니다. 잠시후에 다시 시도해주세요.";
                    }
                    Toast.makeText(app, message, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (getView() != null) {
                    binding.layoutLoading.setVisibility(View.GONE);
                }
                Toast.makeText(app, "네트워크 에러입니다. 잠시후에 다시 시도해주세요.", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /** The JSON of an error answer (e.g. 401 with a message), or null. */
    static JsonObject errorBody(Response<?> response) {
        // Any failure while reading or parsing, including a null errorBody, gives null.
        try {
            JsonElement e = JsonParser.parseString(response.errorBody().string());
            return e.isJsonObject() ? e.getAsJsonObject() : null;
        } catch (Exception e) {
            return null;
        }
    }

    /** A member as text; "" when missing or null. */
    static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        // Both an absent key and a JSON null give "", which is why callers test for isEmpty.
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }
}
