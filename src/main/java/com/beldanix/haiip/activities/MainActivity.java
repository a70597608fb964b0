/*
 * MainActivity is the single screen that hosts the navigation graph and moves between login,
 * my-info, connecting and IP-use screens as VPN state changes. VpnStatus reports each state to
 * updateState, and setFragmentForm maps it to a navigation action that setMainNavigate posts to
 * the main looper. A VPN connection starts at prepareVpnService, passes through the system consent
 * screen or a direct onActivityResult call, and ends in VPNLaunchHelper.startOpenVpn. The activity
 * binds to OpenVPNService between onStart and onStop so that menu actions can query or stop the
 * tunnel. It also loads the service-name and user-id-suffix maps, falling back to cached copies,
 * and drives the drawer menu, its help badges, several dialogs and in-app updates.
 */
package com.beldanix.haiip.activities;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.SpannableString;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.ImageButton;
import android.widget.NumberPicker;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.navigation.NavController;
import androidx.navigation.NavGraph;
import androidx.navigation.NavInflater;
import androidx.navigation.fragment.NavHostFragment;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.materialswitch.MaterialSwitch;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.beldanix.haiip.R;
import com.beldanix.haiip.api.HaiipRestClient;
import com.beldanix.haiip.core.ConfigManager;
import com.beldanix.haiip.core.ConnectionStatus;
import com.beldanix.haiip.core.HaiipClientApplication;
import com.beldanix.haiip.core.IOpenVPNServiceInternal;
import com.beldanix.haiip.core.OpenVPNService;
import com.beldanix.haiip.core.VPNLaunchHelper;
import com.beldanix.haiip.core.VpnStatus;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Registered with VpnStatus in onStart and removed in onStop, so it gets state callbacks only
 * while visible. It is also the NavigationView's item listener, so drawer clicks arrive in
 * onNavigationItemSelected.
 */
public class MainActivity extends BaseActivity implements VpnStatus.StateListener, NavigationView.OnNavigationItemSelectedListener {

    public static final String CONTACT_EMAIL = "support@vendor.example";

    /**
     * Request code given to startUpdateFlowForResult. The update result comes back to
     * onActivityResult under this value.
     */
    private static final int APP_IMMEDIATE_UPDATE = 100;

    /**
     * Request code for the VPN consent screen. prepareVpnService also passes it to
     * onActivityResult directly when no consent is needed, so the same case handles both paths.
     */
    private static final int PREPARE_VPN_SERVICE = 0;
    /**
     * Only ever set to false, in onSaveInstanceState.
     */
    private boolean first_start = true;
    /**
     * Assigned in onCreate, so it holds the most recently created instance of this activity.
     */
    public static Context context_main;
    private static final String KEY_ERROR_CONNECTION_ID = "error_connection_id";
    private static final String KEY_DISMISSED_CONNECTION_ID = "dismissed_connection_id";

    /**
     * AIDL proxy to the bound OpenVPNService. It is null until onServiceConnected runs and again
     * after onStop or a service crash, so every call site checks it for null before use.
     */
    private IOpenVPNServiceInternal mService;
    /**
     * Connection parameters for the pending launch. prepareVpnService stores them here before the
     * consent screen opens, and onActivityResult reads them once consent is granted.
     */
    private Bundle mVpnInfo = new Bundle();

    /**
     * Maps a service-type key to its display name and is read by getServiceName. It is filled from
     * the server's service_list or from the cached copy. LinkedHashMap keeps the JSON key order.
     */
    private LinkedHashMap service_list = new LinkedHashMap();
    /**
     * Per-product user-id suffixes parsed from userid_suffix. The coupon dialog reads the same
     * data through HaiipClientApplication.getSuffixMap, not through this field.
     */
    private HashMap userid_suffix = new HashMap();

    /**
     * Created in onCreate only when some help comments are still unread. If it stays null,
     * refreshActionBarDrawerToggleBadge does nothing.
     */
    private BadgedDrawerArrowDrawable badge_drawer_arrow = null;
    /**
     * Set only on the phone layout. On Android TV it stays null, so every method that touches the
     * menu checks it first.
     */
    private NavigationView navigationView = null;
    // refreshNavMenuTitle 이 메뉴를 다시 읽은 뒤에도 로그아웃/쿠폰 접속 표시를 지키도록
    private boolean logout_menu_visible = false;
    /**
     * Starts true because a fresh launch is logged out, and coupon entry is offered only while
     * logged out.
     */
    private boolean coupon_connect_visible = true;

    public JsonObject myinfo = null;

    /**
     * Binding callbacks that keep mService current. onStop clears mService itself because
     * unbinding does not fire onServiceDisconnected.
     */
    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // asInterface returns a proxy for the service's AIDL interface, so calls through
            // mService can throw RemoteException.
            mService = IOpenVPNServiceInternal.Stub.asInterface(iBinder);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Called when the service process dies unexpectedly. Clearing the field makes later
            // menu actions treat the VPN as unavailable.
            mService = null;
        }

    };

    /**
     * Receives every VPN state change. Only AUTH_FAILED gets its own reaction here; every level is
     * then passed to setFragmentForm to pick the screen.
     */
    @Override
    public void updateState(String state, String subtext, int resid, final ConnectionStatus level) {

        VpnStatus.getLastCleanLogMessage(this);

        if (state.equalsIgnoreCase("ASSIGN_IP")) {

        } else if (state.equalsIgnoreCase("AUTH_FAILED")) {
            // The callback may arrive off the UI thread, so the toast is run with runOnUiThread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getApplicationContext(), "인증에 실패하였습니다.", Toast.LENGTH_SHORT).show();
                }
            });
        }

        // Navigation is decided from the ConnectionStatus level, not from the state string.
        setFragmentForm(level);


    }

    // 연결 상태에 따라
    public  void setFragmentForm(final ConnectionStatus level) {
        // Maps each ConnectionStatus level to a navigation action chosen from the current
        // destination. An action is only valid from certain screens, so screen-specific actions
        // are used where they exist and global actions otherwise. Nothing happens once the
        // activity is finishing.
        if(isActivityAvailable(this)) {
            // Idle or failed levels. The screen becomes login when no access token is stored, and
            // my-info when one is.
            if (level == ConnectionStatus.LEVEL_NOTCONNECTED ||
                    level == ConnectionStatus.LEVEL_AUTH_FAILED ||
                    level == ConnectionStatus.UNKNOWN_LEVEL ||
                    level == ConnectionStatus.LEVEL_NONETWORK) {

                String auth = ConfigManager.getInstance(getApplicationContext()).getAccessToken();

                // Leaving the connecting screen uses its own action to my-info. My-info and login
                // are already correct and are left alone.
                if(navController.getCurrentDestination().getId() == R.id.connectingFragment) {
                    if(auth == null || auth.isEmpty()) {
                        setMainNavigate(R.id.action_global_loginFragment);
                    } else {
                        setMainNavigate(R.id.action_connectingFragment_to_myInfoFragment);
                    }
                } else if(navController.getCurrentDestination().getId() == R.id.myInfoFragment ||
                     navController.getCurrentDestination().getId() == R.id.loginFragment) {
                    // 아무 행동도 안함.
                } else {
                    if(auth == null || auth.isEmpty()) {
                        setMainNavigate(R.id.action_global_loginFragment);
                    } else {
                        setMainNavigate(R.id.action_global_myInfoFragment);
                    }
                }

            } else if (level == ConnectionStatus.LEVEL_START ||
                    level == ConnectionStatus.LEVEL_WAITING_FOR_USER_INPUT ||
                    level == ConnectionStatus.LEVEL_CONNECTING_NO_SERVER_REPLY_YET ||
                    level == ConnectionStatus.LEVEL_CONNECTING_SERVER_REPLIED ||
                    level == ConnectionStatus.LEVEL_CONNECTED) {

                if(navController.getCurrentDestination().getId() == R.id.myInfoFragment) {
                    setMainNavigate(R.id.action_myInfoFragment_to_connectingFragment);
                } else {
                    if(navController.getCurrentDestination().getId() != R.id.connectingFragment) {
                        setMainNavigate(R.id.action_global_connecting_connectingFragment);
                    }
                }

                // On Android TV the coupon button is hidden while a connection is in progress.
                if(((HaiipClientApplication) getApplicationContext()).runningOnAndroidTV()) {

                    findViewById(R.id.tv_coupon_connect_btn).setVisibility(View.GONE);
                }
            } else if (level == ConnectionStatus.LEVEL_DISCONNECTING) {

                if(navController.getCurrentDestination().getId() == R.id.ipUseFragment) {
                    setMainNavigate(R.id.action_ipUseFragment_to_connectingFragment);
                } else if(navController.getCurrentDestination().getId() == R.id.singleIpUseFragment) {
                    setMainNavigate(R.id.action_singleIpUseFragment_to_connectingFragment);
                } else {
                    if(navController.getCurrentDestination().getId() != R.id.connectingFragment) {
                        setMainNavigate(R.id.action_global_disconnecting_connectingFragment);
                    }
                }

            } else if(level == ConnectionStatus.LEVEL_GETIPLIST_COMPLETED ||
                    level == ConnectionStatus.LEVEL_IP_APPLY_SUCCESS) {

                if(navController.getCurrentDestination().getId() == R.id.connectingFragment) {
                    if(isUseSingleIP(getApplicationContext())) {
                        setMainNavigate(R.id.action_connectingFragment_to_singleIpUseFragment);
                    } else {
                        setMainNavigate(R.id.action_connectingFragment_to_ipUseFragment);
                    }

                } else if(navController.getCurrentDestination().getId() == R.id.ipUseFragment ||
                        navController.getCurrentDestination().getId() == R.id.singleIpUseFragment) {
                    // 아무 행동도 안함.
                } else {
                    if(isUseSingleIP(getApplicationContext())) {
                        setMainNavigate(R.id.action_global_singleIpUseFragment);
                    } else {
                        setMainNavigate(R.id.action_global_ipUseFragment);
                    }
                }
                // Logout and coupon entry are hidden while a connection is in use. setLogout later
                // restores the coupon entry.
                setLogoutMenuVisibility(false);
                setCouponConnectVisibility(false);
            }
        }
    }

    /**
     * Posts the navigation to the main looper so callers on any thread can use it. navigate throws
     * when the action is not valid from the current destination, and that exception is logged and
     * dropped. Because the navigation runs later, destination checks made before it runs still see
     * the old screen.
     */
    public void setMainNavigate(int destination) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    navController.navigate(destination);
                } catch (Exception e) {
                    Log.e("appclient", e.toString());
                }
            }
        });
    }

    /**
     * Required by VpnStatus.StateListener; this activity does nothing with it.
     */
    @Override
    public void setConnectedVPN(String nextUUID) {
    }

    /**
     * Registers for state updates, then binds to OpenVPNService. BIND_AUTO_CREATE creates the
     * service if it is not already running.
     */
    @Override
    protected void onStart() {
        super.onStart();
        VpnStatus.addStateListener(this);
        Intent intent = new Intent(getApplicationContext(), OpenVPNService.class);
        intent.setAction(OpenVPNService.START_SERVICE);
        bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The listener is removed before unbinding, so no state callback reaches a stopped
        // activity.
        VpnStatus.removeStateListener(this);
        // onStart binds again; Android does not call onServiceDisconnected for an unbind
        unbindService(mConnection);
        mService = null;
    }

    // 업데이트 확인용
    private AppUpdateManager appUpdateManager;

    @Override
    public void onResume() {
        super.onResume();

        // On each resume, an immediate update that was already in progress, for example after the
        // user left the app mid-update, is reopened.
        appUpdateManager.getAppUpdateInfo().addOnSuccessListener(appUpdateInfo -> {
            if (appUpdateInfo.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS) {
                try {
                    appUpdateManager.startUpdateFlowForResult(
                            appUpdateInfo,
                            AppUpdateType.IMMEDIATE,
                            this,
                            APP_IMMEDIATE_UPDATE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

    }
    @Override
    public void onPause() {
        super.onPause();
    }

    // 액티비티가 종료 중이 아닌지 확인
    public static boolean isActivityAvailable(Activity activity){
        // Reports only whether the activity is finishing.
        return !activity.isFinishing();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The theme is set before super.onCreate so it is in effect when the layout is inflated.
        setTheme(R.style.AppTheme);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);
        context_main = this;

        // Phone builds the toolbar and drawer; Android TV hides the app bar and uses standalone
        // logout and coupon buttons.
        if(!((HaiipClientApplication) getApplicationContext()).runningOnAndroidTV()) {

            Toolbar toolbar = findViewById(R.id.main_toolbar);
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            // 네비게이션 드로어 생성

            DrawerLayout drawer = findViewById(R.id.drawer_layout);
            // Links the drawer to the toolbar's navigation icon so the icon opens the drawer and
            // animates with it.
            ActionBarDrawerToggle drawerToggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);

            HashMap main_nav_help_comments = HaiipClientApplication.getMain_nav_help_comments();
            ArrayList<String> dislist = ConfigManager.getInstance(getApplicationContext()).getMainNavHelpCommentDisableList();

            // The unread count is the number of help comments minus the number dismissed. For
            // example, 5 comments with 2 dismissed shows a badge of "3". The badge is only created
            // when the count is above zero.
            if ((main_nav_help_comments.size() - dislist.size()) > 0) {
                badge_drawer_arrow = new BadgedDrawerArrowDrawable(this);
                badge_drawer_arrow.setEnabled(true);

                String usecount = Integer.toString(main_nav_help_comments.size() - dislist.size());

                badge_drawer_arrow.setBadge_string(usecount);
                drawerToggle.setDrawerArrowDrawable(badge_drawer_arrow);
            }

            drawer.addDrawerListener(drawerToggle);
            // syncState makes the toggle icon match the drawer's current open or closed state.
            drawerToggle.syncState();

            navigationView = findViewById(R.id.nav_view);
            navigationView.setNavigationItemSelectedListener(this);

            // Called once navigationView is set; otherwise the method would skip the menu.
            refreshNavMenuTitle();

            View headerview = navigationView.getHeaderView(0);

            ImageButton call_btn = headerview.findViewById(R.id.call_btn);
            call_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        // 전화 걸기
                        Intent intent = new Intent(Intent.ACTION_DIAL);
                        // ACTION_DIAL only opens the dialer with the number filled in, so no call
                        // permission is needed.
                        intent.setData(android.net.Uri.parse("tel:0000000000"));
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        // Devices without a dialer, such as tablets, raise
                        // ActivityNotFoundException; a toast is shown instead.
                        Toast.makeText(getApplicationContext(), "전화앱이 없습니다.", Toast.LENGTH_SHORT).show();
                    }
                }
            });

            Button free_test_btn = headerview.findViewById(R.id.free_test_btn);
            free_test_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String aquery = "https://m.vendor.example/service/myip/freetest.php";
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(aquery));
                    startActivity(intent);
                }
            });

            TextView version_print = headerview.findViewById(R.id.version_print);
            version_print.setText("v4.2");

        } else {
            // Android TV layout: the app bar is removed, navigationView stays null and the drawer
            // is not set up.
            findViewById(R.id.main_appbar).setVisibility(View.GONE);   // 안드로이드티비인 경우 업바는 사라짐
            Button tv_logout_btn = findViewById(R.id.tv_logout_btn);
            tv_logout_btn.setOnClickListener(view -> {
                // Logs out on the server first. Only a successful response stops a connected VPN
                // and clears the local session through setLogout.
                HaiipRestClient.getApiService().apiLogout().enqueue(new Callback<Void>() {
                    @Override
                    public void onResponse(Call<Void> call, Response<Void> response) {
                        if(response.isSuccessful()) {
                            try {
                                if(mService != null && mService.isVPNConnected()) {
                                    mService.stopVPN(false);
                                }
                            } catch (RemoteException e) {
                                e.printStackTrace();
                            }
                            setLogout();
                        }
                    }
                    @Override
                    public void onFailure(Call<Void> call, Throwable t) {
                        // Only transport failures show a message. A non-success HTTP response does
                        // nothing.
                        Toast.makeText(getApplicationContext(), "네트워크 에러입니다. 잠시후에 다시 시도해주세요.", Toast.LENGTH_SHORT).show();
                    }
                });
            });
            Button tv_coupon_connect_btn = findViewById(R.id.tv_coupon_connect_btn);
            // Coupon access works only while logged out, which is detected by an empty or missing
            // access token.
            tv_coupon_connect_btn.setOnClickListener(view -> {
                String auth = ConfigManager.getInstance(getApplicationContext()).getAccessToken();
                if(auth != null && !auth.isEmpty()) {
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getApplicationContext(), "로그아웃 상태에서 할 수 있습니다.", Toast.LENGTH_SHORT).show();
                        }
                    });
                } else {
                    view_coupon_connect_dialog();
                }
            });

        }

        // Notifications need a runtime permission from API 33. Without it, only the denial toast
        // below is shown.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                // The launcher is a field, so it is registered during construction, before the
                // activity starts, which registerForActivityResult requires.
                requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
            }
        }

        // The graph's start destination is replaced with a blank screen. The first real screen is
        // chosen by setFragmentForm when VpnStatus reports a state.
        NavHostFragment navHostFragment =
                (NavHostFragment) getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);
        navController = navHostFragment.getNavController();
        NavInflater navInflater = navController.getNavInflater();
        NavGraph graph = navInflater.inflate(R.navigation.nav_graph);
        graph.setStartDestination(R.id.blankFragment);
        navController.setGraph(graph);

        // 프로덕트 리스트 가져오기
        HaiipRestClient.getApiService().getHaiipAllServiceInfo().enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                // A non-success response keeps whatever maps were already held. A successful body
                // is assumed to be non-null.
                if(response.isSuccessful()) {
                    JsonObject updateData = response.body();

                    if(updateData.has("service_list")) {
                        // 시스템용
                        HaiipClientApplication.setServiceMap(updateData.get("service_list").getAsJsonObject());

                        // 메모리용
                        Context c = getApplicationContext();
                        JsonObject servicelist = updateData.get("service_list").getAsJsonObject();
                        ConfigManager.getInstance(c).setServiceMap(servicelist);
                        // Gson parses JSON strings as String values, and getServiceName casts them
                        // to String, so service_list values must be JSON strings.
                        service_list = new Gson().fromJson(updateData.get("service_list").getAsJsonObject(), LinkedHashMap.class);
                    }

                    if(updateData.has("userid_suffix")) {
                        // 시스템용
                        HaiipClientApplication.setSuffixMap(updateData.get("userid_suffix").getAsJsonObject());

                        // 메모리용
                        Context c = getApplicationContext();
                        JsonObject suffixlist = updateData.get("userid_suffix").getAsJsonObject();
                        ConfigManager.getInstance(c).setUseridSuffixMap(suffixlist);
                        userid_suffix = new Gson().fromJson(updateData.get("userid_suffix").getAsJsonObject(), HashMap.class);
                    }

                }
            }

            // When offline, the last persisted maps are used. If nothing was ever cached, the
            // fields stay empty and getServiceName returns "".
            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                // 시스템용
                JsonObject serviceMap = ConfigManager.getInstance(getApplicationContext()).getServiceMap();
                if(serviceMap != null) {
                    HaiipClientApplication.setServiceMap(serviceMap);

                    // 메모리용
                    service_list = new Gson().fromJson(serviceMap, LinkedHashMap.class);
                }

                // 시스템용
                JsonObject suffixMap = ConfigManager.getInstance(getApplicationContext()).getUseridSuffixMap();

                if(suffixMap != null) {
                    HaiipClientApplication.setSuffixMap(suffixMap);

                    // 메모리용
                    userid_suffix = new Gson().fromJson(suffixMap, HashMap.class);
                }
            }
        });

        // 인앱업데이트
        appUpdateManager = AppUpdateManagerFactory.create(getApplicationContext());
        // At startup, an available update is started as an immediate update only when that update
        // type is allowed.
        appUpdateManager.getAppUpdateInfo().addOnSuccessListener((info) -> {
            if (info.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE) {
                if (info.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {
                    requestUpdate(info);
                }
            }
        });
    }

    /**
     * Result of the notification permission request. Only a denial is handled, with a toast
     * telling the user where to enable notifications.
     */
    private ActivityResultLauncher<String> requestPermissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> {
                if (!isGranted) {
                    // 사용자가 권한 요청을 거절한 경우의 처리
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getApplicationContext(), "알림이 설정되지 않았습니다.\n설정>알림>앱 알림에서 설정할 수 있습니다.", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            });

    /**
     * Opens the immediate-update flow. Its outcome returns to onActivityResult under
     * APP_IMMEDIATE_UPDATE.
     */
    private void requestUpdate(AppUpdateInfo appUpdateInfo) {
        try {
            appUpdateManager.startUpdateFlowForResult(appUpdateInfo, AppUpdateType.IMMEDIATE, this, APP_IMMEDIATE_UPDATE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Marks that the activity has saved state at least once.
        first_start = false;
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // Back first closes an open drawer, and only otherwise performs normal back navigation.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handles a drawer item, then always closes the drawer and returns true so the item counts
        // as handled.
        int id = item.getItemId();

        // 도움말이 붙은 메뉴는 한 번 열면 N 표시와 배지 개수에서 빠진다.
        String item_name = getResources().getResourceEntryName(id);
        if (HaiipClientApplication.getMain_nav_help_comments().get(item_name) != null) {
            // Opening an item that has a help comment records it as read, then rebuilds the menu
            // titles and badge. For example, a badge of "3" drops to "2" and that item loses its N
            // marker.
            ConfigManager.getInstance(getApplicationContext()).setMainNavHelpCommentDisableList(item_name);
            refreshNavMenuTitle();
            refreshActionBarDrawerToggleBadge();
        }

        if (id == R.id.nav_logwindow) {
            startActivity(new Intent(this, LogActivity.class));
        } else if (id == R.id.nav_allow_app) {

            // App-allow and DNS settings can only change while the VPN is not connected. If the
            // service is not bound, mService is null and the settings screen opens.
            try {
                if(mService != null && mService.isVPNConnected()) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getApplicationContext(), "VPN을 연결하기 전에 세팅 가능합니다.", Toast.LENGTH_SHORT).show();
                        }
                    });
                } else {
                    startActivity(new Intent(this, AppAllowActivity.class));
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }

        } else if (id == R.id.nav_dns) {
            try {
                if(mService != null && mService.isVPNConnected()) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getApplicationContext(), "VPN을 연결하기 전에 세팅 가능합니다.", Toast.LENGTH_SHORT).show();
                        }
                    });
                } else {
                    startActivity(new Intent(this, DnsSettingActivity.class));
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else if (id == R.id.nav_pay) {
            // The payment page is reached through a login page. The stored id and password are
            // URL-encoded into the query, and the real destination is passed as the url parameter.
            String aquery = "https://www.vendor.example/service/myip/myip_cs_contents_new.php";

            try {
                String id_encoded = URLEncoder.encode(ConfigManager.getInstance(getApplicationContext()).getParentId(), "UTF-8");
                String password_encoded = URLEncoder.encode(ConfigManager.getInstance(getApplicationContext()).getPassword(), "UTF-8");

                aquery = aquery + "?myip_id=" + id_encoded;
                aquery = aquery + "&myip_password=" + password_encoded;
                aquery = aquery + "&content=login";

                String user_url = "https://m.vendor.example/service/myip/payment.php";
                // The destination URL is encoded as a whole so its own separators do not split the
                // outer query string.
                aquery = aquery + "&url=" + URLEncoder.encode(user_url, "UTF-8");

            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(aquery));
            startActivity(intent);
        } else if (id == R.id.nav_gongji) {
            String aquery = "https://m.vendor.example/bbs/board.php?bo_table=notice";
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(aquery));
            startActivity(intent);

        } else if (id == R.id.nav_faq) {
            String aquery = "https://m.vendor.example/bbs/board.php?bo_table=myip_faq";
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(aquery));
            startActivity(intent);
        } else if (id == R.id.nav_qst) {
            // 문의하기 > 자동로그인
            String auth = ConfigManager.getInstance(getApplicationContext()).getAccessToken();
            if(auth != null && !auth.isEmpty()) {
                String myip_id = ConfigManager.getInstance(getApplicationContext()).getParentId();
                Intent intent = new Intent(this, ComplainActivity.class);
                intent.putExtra("myip_id", myip_id);
                startActivity(intent);
            } else {
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getApplicationContext(), "먼저 로그인해 주세요.", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        } else if (id == R.id.nav_chat) {
            // Chat opens in both states. The parent id is attached only when logged in.
            Intent intent = new Intent(this, ChannelTalkActivity.class);
            String auth = ConfigManager.getInstance(getApplicationContext()).getAccessToken();
            if(auth != null && !auth.isEmpty()) {
                String myip_id = ConfigManager.getInstance(getApplicationContext()).getParentId();
                intent.putExtra("myip_id", myip_id);
            }

            startActivity(intent);
        } else if (id == R.id.nav_coupon_connect) {
            // Same rule as the Android TV coupon button: coupon connect works only while logged
            // out.
            String auth = ConfigManager.getInstance(getApplicationContext()).getAccessToken();
            if(auth != null && !auth.isEmpty()) {
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getApplicationContext(), "로그아웃 상태에서 할 수 있습니다.", Toast.LENGTH_SHORT).show();
                    }
                });
            } else {
                view_coupon_connect_dialog();
            }
        } else if (id == R.id.nav_logout) {
                // Drawer logout stops a connected VPN before calling the server. The local session
                // is cleared only after the server confirms, and the VPN check is repeated at that
                // point.
                try {
                    if(mService != null && mService.isVPNConnected()) mService.stopVPN(false);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }

                // 서버 세션 로그아웃
                HaiipRestClient.getApiService().apiLogout().enqueue(new Callback<Void>() {
                    @Override
                    public void onResponse(Call<Void> call, Response<Void> response) {
                        if(response.isSuccessful()) {
                            setLogout();

                            try {
                                if(mService != null && mService.isVPNConnected()) mService.stopVPN(false);
                            } catch (RemoteException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<Void> call, Throwable t) {
                        // On network failure the session is kept, but the VPN may already have
                        // been stopped above.
                        Toast.makeText(getApplicationContext(), "네트워크 에러입니다. 잠시후에 다시 시도해주세요.", Toast.LENGTH_SHORT).show();
                    }
                });
        }

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * Recomputes the unread count the same way as onCreate. When the count reaches zero the badge
     * is disabled and blanked; only onCreate enables a badge.
     */
    public void refreshActionBarDrawerToggleBadge() {
        if(badge_drawer_arrow != null) {
            HashMap main_nav_help_comments = HaiipClientApplication.getMain_nav_help_comments();
            ArrayList<String> dislist = ConfigManager.getInstance(getApplicationContext()).getMainNavHelpCommentDisableList();

            if ((main_nav_help_comments.size() - dislist.size()) > 0) {
                String usecount = Integer.toString(main_nav_help_comments.size() - dislist.size());
                badge_drawer_arrow.setBadge_string(usecount);

            } else {
                badge_drawer_arrow.setEnabled(false);
                badge_drawer_arrow.setBadge_string("");

            }

        }
    }

    public void refreshNavMenuTitle() {
        if(navigationView != null) {
            // Clearing and re-inflating resets every title and visibility flag. The stored logout
            // and coupon flags are reapplied right after so rebuilding the menu keeps them.
            navigationView.getMenu().clear();
            navigationView.inflateMenu(R.menu.activity_main_drawer);
            Menu nav_menu = navigationView.getMenu();
            nav_menu.findItem(R.id.nav_logout).setVisible(logout_menu_visible);
            nav_menu.findItem(R.id.nav_coupon_connect).setVisible(coupon_connect_visible);

            // 여기서 닫은 메뉴 빼고 출력
            HashMap main_nav_help_comments = HaiipClientApplication.getMain_nav_help_comments();
            ArrayList<String> dislist = ConfigManager.getInstance(getApplicationContext()).getMainNavHelpCommentDisableList();

            // Every other menu item is compared against a fixed set of ids, each with its own
            // help-comment key. An item gets the marker only when its key has a comment that is
            // not dismissed; items outside the set, such as logout and chat, never get it.
            for(int i=0; i<nav_menu.size(); i++) {
                MenuItem item = nav_menu.getItem(i);

                boolean item_enable = false;
                int item_id = nav_menu.getItem(i).getItemId();
                if(item_id == R.id.nav_logwindow) {
                    if(main_nav_help_comments.get("nav_logwindow") != null && !dislist.contains("nav_logwindow")) {
                        item_enable = true;
                    }
                } else if(item_id == R.id.nav_allow_app) {
                    if(main_nav_help_comments.get("nav_allow_app") != null && !dislist.contains("nav_allow_app")) {
                        item_enable = true;
                    }
                } else if(item_id == R.id.nav_dns) {
                    if(main_nav_help_comments.get("nav_dns") != null && !dislist.contains("nav_dns")) {
                        item_enable = true;
                    }
                } else if(item_id == R.id.nav_pay) {
                    if(main_nav_help_comments.get("nav_pay") != null && !dislist.contains("nav_pay")) {
                        item_enable = true;
                    }
                } else if(item_id == R.id.nav_gongji) {
                    if(main_nav_help_comments.get("nav_gongji") != null && !dislist.contains("nav_gongji")) {
                        item_enable = true;
                    }
                } else if(item_id == R.id.nav_faq) {
                    if(main_nav_help_comments.get("nav_faq") != null && !dislist.contains("nav_faq")) {
                        item_enable = true;
                    }
                }  else if(item_id == R.id.nav_coupon_connect) {
                    if(main_nav_help_comments.get("nav_coupon_connect") != null && !dislist.contains("nav_coupon_connect")) {
                        item_enable = true;
                    }
                } else if(item_id == R.id.nav_qst) {
                    if(main_nav_help_comments.get("nav_qst") != null && !dislist.contains("nav_qst")) {
                        item_enable = true;
                    }
                }

                if(item_enable) {
                    // Appends "   N " and colors its last three characters, " N ", white on red.
                    // For a five-character title, the text becomes ten characters and spans cover
                    // indexes 7 to 10.
                    String item_title = item.getTitle().toString();
                    item_title += "   N ";

                    SpannableString spannableString = new SpannableString(item_title);
                    BackgroundColorSpan backgroundColorSpan;
                    backgroundColorSpan = new BackgroundColorSpan(Color.RED);
                    spannableString.setSpan(backgroundColorSpan, item_title.length()-3, item_title.length(), 0);
                    ForegroundColorSpan white = new ForegroundColorSpan(Color.WHITE);
                    spannableString.setSpan(white, item_title.length()-3, item_title.length(), 0);
                    item.setTitle(spannableString);

                }
            }
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * VPN 권한을 확인한 뒤 연결을 시작한다.
     */
    public void prepareVpnService(Bundle vpninfo) {

        // VpnService.prepare returns an Intent when the user must approve this app as the VPN, and
        // null when approval already exists. Its exceptions are shown as a not-supported dialog
        // with a message chosen by exception type, and no connection is attempted.
        Intent intent;
        try {
            intent = VpnService.prepare(this);
        } catch (IllegalStateException ise) {
            VpnNotSupportedError.showWithMessage(this, R.string.vpn_not_supported_during_lockdown);
            return;
        } catch (NullPointerException npe) {
            VpnNotSupportedError.showWithMessage(this, R.string.vpn_not_supported);
            return;
        }

        // Stored before any consent screen opens, because onActivityResult has no other way to get
        // the parameters.
        this.mVpnInfo = vpninfo;
        Log.d("devlog", "MainActivity prepareVpnService" + vpninfo.keySet().toString());

        // If no consent activity exists to handle the intent, the not-supported dialog is shown
        // instead.
        if (intent != null) {
            try
            {
                startActivityForResult(intent, PREPARE_VPN_SERVICE);
            }
            catch (ActivityNotFoundException ane){
                VpnNotSupportedError.showWithMessage(this, R.string.vpn_not_supported);
            }
        } else {

            // Tell the OnActivityResult method to launch the VPN connection
            onActivityResult(PREPARE_VPN_SERVICE, Activity.RESULT_OK, null);
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Routes the VPN consent result and the update-flow result. Other request codes go to the
        // superclass.
        switch (requestCode) {
            case PREPARE_VPN_SERVICE:
                if (resultCode == Activity.RESULT_OK) {

                    // A launch needs stored parameters. Any key missing from the bundle reaches
                    // startOpenVpn as null, or as false for is_dynamic_lite.
                    if(mVpnInfo == null) {
                        return;
                    }

                    // Start the VPN service
                    VPNLaunchHelper.startOpenVpn(
                            mVpnInfo.getString("parent_id"),
                            mVpnInfo.getString("myip_id"),
                            mVpnInfo.getString("password"),
                            mVpnInfo.getString("service_type"),
                            mVpnInfo.getBoolean("is_dynamic_lite"),
                            mVpnInfo.getString("dynamic_product"),
                            mVpnInfo.getString("dynamic_product_name"),
                            mVpnInfo.getString("server"),
                            getApplicationContext());

                }
                break;

            // If the immediate update was cancelled or failed, availability is checked again and
            // the flow is reopened, so the user keeps getting the update prompt while one is
            // available.
            case APP_IMMEDIATE_UPDATE:
                Toast.makeText(getApplicationContext(), "MY_REQUEST_CODE", Toast.LENGTH_SHORT).show();
                if (resultCode != RESULT_OK) {
                    appUpdateManager.getAppUpdateInfo().addOnSuccessListener((info) -> {
                        if (info.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE) {
                            if (info.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {
                                requestUpdate(info);
                            }
                        }
                    });
                }
                break;

            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }

    }

    /**
     * Packs connection details for InfoViewDialogFragment. Product text is the service display
     * name, plus "::" and the dynamic product name for "dynamic" or the fixed product name for
     * "dynamic_premium". The end date is multiplied by 1000, so 86400 becomes 86400000, which
     * SimpleDateFormat then reads as milliseconds.
     */
    public void view_info_dialog(long connect_time, long connect_elapse, String current_ip, String service_type, String dynamic_product_name, String fixed_product_name, long fixed_product_enddate) {
        InfoViewDialogFragment infoViewDialog_fragment = new InfoViewDialogFragment();

        Bundle arg = new Bundle();
        arg.putLong("vpn_start",connect_time);		// 접속시간
        arg.putLong("vpn_elapse",connect_elapse);	// 지난시간
        arg.putString("vpn_current_ip",current_ip);	// 현재ip
        if(service_type.equalsIgnoreCase("dynamic")) {
            arg.putString("view_product", getServiceName(service_type) + "::" + dynamic_product_name);
        } else if(service_type.equalsIgnoreCase("dynamic_premium")) {
            arg.putString("view_product", getServiceName(service_type) + "::" + fixed_product_name);
        } else {
            arg.putString("view_product",getServiceName(service_type));
        }
        arg.putLong("product_expire",fixed_product_enddate*1000);
        infoViewDialog_fragment.setArguments(arg);

        infoViewDialog_fragment.setCancelable(false);
        infoViewDialog_fragment.show(getSupportFragmentManager(), "InfoViewDialog");
    }

    /**
     * Non-cancelable dialog with start time, a running elapsed-time chronometer, current IP,
     * product, and an end-date row shown only for some products. All values come from the
     * arguments built by view_info_dialog.
     */
    public static class InfoViewDialogFragment extends AppCompatDialogFragment {
        @NonNull
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Bundle input = getArguments();

            long tmpvpn_start = input.getLong("vpn_start");
            long tmpvpn_elapse = input.getLong("vpn_elapse");
            String tmpvpn_current_ip = input.getString("vpn_current_ip");
            String tmpview_product = input.getString("view_product");
            long tmpproduct_expire = input.getLong("product_expire");

            AlertDialog.Builder builder = new MaterialAlertDialogBuilder(requireContext());
            LayoutInflater inflater = getActivity().getLayoutInflater();
            builder.setTitle("사용정보");
            final View viewinflater = inflater.inflate(R.layout.info_view_fragment, null);
            builder.setView(viewinflater);

            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

            TextView view_vpn_start = viewinflater.findViewById(R.id.view_vpn_start);
            Chronometer view_vpn_elapse = viewinflater.findViewById(R.id.view_vpn_elapse);
            TextView view_current_ip = viewinflater.findViewById(R.id.view_current_ip);
            TextView view_product = viewinflater.findViewById(R.id.view_product);
            TableRow view_product_end_row = viewinflater.findViewById(R.id.view_product_end_row);
            TextView view_product_end = viewinflater.findViewById(R.id.view_product_end);

            String formatdate = simpleDateFormat.format(tmpvpn_start);
            view_vpn_start.setText(formatdate);
            // 접속시간
            view_vpn_elapse.setBase(tmpvpn_elapse);
            view_vpn_elapse.start();

            view_current_ip.setText(tmpvpn_current_ip);
            // Whether the end-date row is shown depends on the composed product text containing a
            // fixed label, so it follows the display names in the service map rather than the
            // service type.
            if(tmpview_product.indexOf("유동IP") > -1) {
                // 유동IP 인 경우 제품기간이 출력되어야 한다.
                view_product_end_row.setVisibility(View.VISIBLE);
                // 서비스종류, ~프리미엄이면 프로덕트 이름::아이피 같이 쓰기
                view_product.setText(tmpview_product);
                formatdate = simpleDateFormat.format(tmpproduct_expire);
                view_product_end.setText(formatdate);
            } else {
                view_product_end_row.setVisibility(View.GONE);
                // 서비스종류, ~프리미엄이면 프로덕트 이름::아이피 같이 쓰기
                view_product.setText(tmpview_product);
            }
            builder.setNegativeButton("닫기",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog,
                                            int which) {
                            // 정보일 경우 chronometer 도 stop
                            view_vpn_elapse.stop();
                        }
                    });
            return builder.create();
        }
    }

    /**
     * Shows a not-supported message whose string resource id travels in the fragment arguments, so
     * the dialog can be rebuilt after recreation.
     */
    public static class VpnNotSupportedError extends AppCompatDialogFragment {
        static final String ERROR_MESSAGE_ID
                = "com.beldanix.haiip.VpnNotSupportedError.MessageId";

        public static void showWithMessage(AppCompatActivity activity, int messageId) {
            Bundle args = new Bundle();
            args.putInt(ERROR_MESSAGE_ID, messageId);
            DialogFragment newFragment = new VpnNotSupportedError();
            newFragment.setArguments(args);
            // Added with an empty tag, so it cannot be found later by tag.
            newFragment.show(activity.getSupportFragmentManager(), "");
        }

        @NonNull
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            int messageId = getArguments().getInt(ERROR_MESSAGE_ID);
            return new MaterialAlertDialogBuilder(requireContext())
                    .setTitle(R.string.vpn_not_supported_title)
                    .setMessage(messageId)
                    .setCancelable(false)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .create();
        }
    }

    /**
     * Shows the coupon dialog as non-cancelable, so only its buttons close it.
     */
    public void view_coupon_connect_dialog() {
        CouponConnectDialogFragment coupon_connect_dialog_fragment = new CouponConnectDialogFragment();
        /** Opening the alert dialog fragment */
        coupon_connect_dialog_fragment.setCancelable(false);
        coupon_connect_dialog_fragment.show(getSupportFragmentManager(), "CoupnConnectDialog");
    }

    /**
     * Collects an event coupon code, verifies it with the server, and on success builds connection
     * parameters and calls the host's prepareVpnService. The host must be MainActivity because of
     * the cast.
     */
    public static class CouponConnectDialogFragment extends AppCompatDialogFragment {
        @NonNull
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new MaterialAlertDialogBuilder(requireContext());
            LayoutInflater inflater = getActivity().getLayoutInflater();
            builder.setTitle("이벤트 쿠폰 접속");
            final View viewinflater = inflater.inflate(R.layout.coupon_connect_fragment, null);
            builder.setView(viewinflater);

            TextInputEditText event_coupon = viewinflater.findViewById(R.id.event_coupon);

            FragmentActivity main_activity = getActivity();
            // Prefills the last coupon saved by a successful verification. getEventCoupon must
            // return non-null for the isEmpty check.
            String tmp_event_coupon = ConfigManager.getInstance(main_activity.getApplicationContext()).getEventCoupon();
            if(!tmp_event_coupon.isEmpty()) {
                event_coupon.setText(ConfigManager.getInstance(main_activity.getApplicationContext()).getEventCoupon());
            }

            builder.setPositiveButton("접속",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog,
                                            int which) {
                            // Alert dialog buttons close the dialog before this handler returns,
                            // so an empty code closes it as well and the user must open it again.
                            if(event_coupon.getText().toString().trim().isEmpty()) {
                                Toast.makeText(main_activity.getApplicationContext(), "이벤트 쿠폰 코드를 넣어주십시오.", Toast.LENGTH_SHORT).show();
                                event_coupon.requestFocus();
                                return;
                            }

                            HaiipRestClient.getApiService().apiCouponVerify(event_coupon.getText().toString()).enqueue(new Callback<JsonObject>() {
                                @Override
                                public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                                    if(response.isSuccessful()) {
                                        JsonObject couponData = response.body();
                                        Log.d("devlog", couponData.keySet().toString());

                                        // The code is saved on any successful HTTP response,
                                        // before its result is checked, so even a rejected code
                                        // prefills the next dialog.
                                        ConfigManager.getInstance(main_activity.getApplicationContext()).setEventCoupon(event_coupon.getText().toString());

                                        // Result values are compared case-insensitively. OK,
                                        // FAILED, EXPIRED and END are handled, and any other value
                                        // does nothing.
                                        if(couponData.get("result").getAsString().equalsIgnoreCase("OK")) {
                                            String coupon_myip_id = couponData.get("myip_id").getAsString();
                                            Bundle info = new Bundle();

                                            // 이 때 suffix 붙이는 작업.
                                            // myip_id 기본 (매칭되는 suffix 있는경우에만 붙인다.)
                                            String new_userid = coupon_myip_id;

                                            HashMap suffixmaps = HaiipClientApplication.getSuffixMap();

                                            Log.d("devlog", suffixmaps.toString());

                                            // The suffix for the coupon's product is appended when
                                            // one exists. For example, id "abc" with suffix "-p"
                                            // becomes "abc-p", while parent_id keeps "abc".
                                            if (suffixmaps.get(couponData.get("product").getAsString()) != null){
                                                new_userid += suffixmaps.get(couponData.get("product").getAsString());
                                            }

                                            info.putString("parent_id", couponData.get("myip_id").getAsString());
                                            info.putString("myip_id", new_userid);
                                            info.putString("password", couponData.get("password").getAsString());
                                            info.putString("server", couponData.get("server_ip").getAsString());
                                            info.putString("service_type", couponData.get("product").getAsString());
                                            info.putBoolean("is_dynamic_lite", false);
                                            info.putString("dynamic_product", "");
                                            info.putString("dynamic_product_name", "");
                                            ( (MainActivity) main_activity).prepareVpnService(info);

                                        } else if(couponData.get("result").getAsString().equalsIgnoreCase("FAILED")) {
                                            Toast.makeText(main_activity.getApplicationContext(), "다시 시도해 주세요. 문제가 계속되시면 고객센터로 연락바랍니다.", Toast.LENGTH_SHORT).show();

                                        } else if(couponData.get("result").getAsString().equalsIgnoreCase("EXPIRED")) {
                                            Toast.makeText(main_activity.getApplicationContext(), "만료된 이벤트 쿠폰 코드 입니다.", Toast.LENGTH_SHORT).show();
                                        } else if(couponData.get("result").getAsString().equalsIgnoreCase("END")) {
                                            Toast.makeText(main_activity.getApplicationContext(), "사용 종료된 이벤트 쿠폰 코드 입니다.", Toast.LENGTH_SHORT).show();
                                        }

                                    }
                                }

                                @Override
                                public void onFailure(Call<JsonObject> call, Throwable t) {

                                    // The toast is posted to the main looper.
                                    Handler handler = new Handler(Looper.getMainLooper());
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(main_activity.getApplicationContext(), "네트워크 에러입니다. 잠시후에 다시 시도해주세요.", Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                }
                            });

                        }
                    });
            builder.setNegativeButton("취소",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog,
                                            int which) {
                        }
                    });
            return builder.create();
        }
    }

    /**
     * Shows the auto-change settings dialog as non-cancelable, so only its buttons close it.
     */
    public void view_auto_change_dialog() {
        AutoChangeDialogFragment autochange_dialog_fragment = new AutoChangeDialogFragment();
        /** Opening the alert dialog fragment */
        autochange_dialog_fragment.setCancelable(false);
        autochange_dialog_fragment.show(getSupportFragmentManager(), "AutoChangeDialog");
    }

    /**
     * Edits the auto-change flag and interval stored in ConfigManager. Save persists both and then
     * starts or stops the change in the service through auto_change_process.
     */
    public static class AutoChangeDialogFragment extends AppCompatDialogFragment {
        @NonNull
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new MaterialAlertDialogBuilder(requireContext());
            LayoutInflater inflater = getActivity().getLayoutInflater();
            builder.setTitle("IP 자동변경");
            final View viewinflater = inflater.inflate(R.layout.auto_change_fragment, null);
            builder.setView(viewinflater);

            MaterialSwitch auto_change_onoff = viewinflater.findViewById(R.id.auto_change_onoff);
            NumberPicker auto_change_min = viewinflater.findViewById(R.id.auto_change_min);

            if(ConfigManager.getInstance(getActivity().getApplicationContext()).getAutoChange()) {
                auto_change_onoff.setChecked(true);
            } else {
                auto_change_onoff.setChecked(false);
            }
            // The picker allows 1 through 30, and the stored interval is shown as its initial
            // value.
            auto_change_min.setMinValue(1);
            auto_change_min.setMaxValue(30);
            auto_change_min.setValue(ConfigManager.getInstance(getActivity().getApplicationContext()).getAutoChangeMin());


            builder.setPositiveButton("저장",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog,
                                            int which) {

                           // The flag and interval are both persisted before the service is told,
                           // so stopping also keeps the chosen interval for next time.
                           if(auto_change_onoff.isChecked()) {
                               ConfigManager.getInstance(getActivity().getApplicationContext()).setAutoChange(true);
                           } else {
                               ConfigManager.getInstance(getActivity().getApplicationContext()).setAutoChange(false);
                           }
                            ConfigManager.getInstance(getActivity().getApplicationContext()).setAutoChangeMin(auto_change_min.getValue());

                           if(auto_change_onoff.isChecked()) {
                               ((MainActivity) getActivity()).auto_change_process(true, auto_change_min.getValue());
                           } else {
                               ((MainActivity) getActivity()).auto_change_process(false, auto_change_min.getValue());
                           }
                        }
                    });
            builder.setNegativeButton("취소",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog,
                                            int which) {
                        }
                    });
            return builder.create();
        }
    }

    /**
     * Sends the auto-change command to OpenVPNService as a started-service action. The interval
     * travels as the change_min extra only when starting.
     */
    public void auto_change_process(boolean is_start, int change_min) {
        Intent startIntent = new Intent(getApplicationContext(), OpenVPNService.class);

        if(is_start) {
            startIntent.setAction(OpenVPNService.AUTOCHANGESTART);
            startIntent.putExtra("change_min", change_min);
        } else {
            startIntent.setAction(OpenVPNService.AUTOCHANGESTOP);
        }
        getApplicationContext().startService(startIntent);

    }

    /**
     * Returns the display name for a service key, or "" when the key is unknown or the map has not
     * loaded yet.
     */
    public String getServiceName(String key) {
        if(service_list.get(key) != null) {
            return (String) service_list.get(key);
        } else {
            return "";
        }
    }

    /**
     * Message dialog with a single confirm button that only dismisses it.
     */
    public void alert_msg(Context context, String msg){
        MaterialAlertDialogBuilder alertDialog = new MaterialAlertDialogBuilder(context);
        alertDialog.setMessage(msg);
        alertDialog.setPositiveButton("확인", new DialogInterface.OnClickListener(){
            @Override public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }});
        alertDialog.show();
    }

    /**
     * On yes, appends each map entry to aquery as a query parameter, using "?" before the first
     * and "&" before the rest, then opens the result in a viewer. Values are URL-encoded but keys
     * are not, and order follows HashMap iteration. For example, base with {a=1, b="x y"} can
     * become base + "?a=1&b=x+y".
     */
    public void alert_confirm_open_url(Context context, String msg, String aquery, HashMap input){
        MaterialAlertDialogBuilder alertDialog = new MaterialAlertDialogBuilder(context);
        alertDialog.setMessage(msg);
        alertDialog.setPositiveButton("예", new DialogInterface.OnClickListener(){
            @Override public void onClick(DialogInterface dialog, int which) {
                try {
                    dialog.dismiss();
                    int i=0;
                    String url = aquery;
                    Iterator iterator = input.keySet().iterator();
                    while(iterator.hasNext()) {
                        String key = iterator.next().toString();
                        if(i > 0) {
                            url += "&";
                        } else {
                            url += "?";
                        }
                        String value = URLEncoder.encode(input.get(key).toString(), "UTF-8");
                        url += key + "=" + value;
                        i++;
                    }

                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);

                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }});
        alertDialog.setNegativeButton("아니오", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        alertDialog.show();
    }

    /**
     * Yes/no dialog whose buttons both just close it.
     */
    public void alert_confirm_aquery(Context context, String msg){
        MaterialAlertDialogBuilder alertDialog = new MaterialAlertDialogBuilder(context);
        alertDialog.setMessage(msg);
        alertDialog.setPositiveButton("예", new DialogInterface.OnClickListener(){
            @Override public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }});
        alertDialog.setNegativeButton("아니오", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        alertDialog.show();
    }

    /**
     * Static, so it is shared by all instances and replaced each time onCreate runs.
     * setFragmentForm and setMainNavigate rely on it being set before the first state callback,
     * which onCreate ensures by running before onStart.
     */
    private static NavController navController;

    public NavController findNavController() {
        return navController;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Touching outside the currently focused view hides the soft keyboard and clears focus,
        // then the event is still dispatched normally.
        View view = getCurrentFocus();
        if (view != null) {
            Rect outRect = new Rect();
            view.getGlobalVisibleRect(outRect);
            if (!outRect.contains((int) ev.getX(), (int) ev.getY())) {
                InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
                view.clearFocus();
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Stores the flag for refreshNavMenuTitle and applies it now, expecting logout to be the last
     * item in the drawer menu. On Android TV the logout button follows the same flag.
     */
    public void setLogoutMenuVisibility(boolean menu_visible) {
        logout_menu_visible = menu_visible;
        if (navigationView != null) {
            Menu nav_menu = navigationView.getMenu();
            // 아주 맨 아래 위치한 로그아웃을 로그인되어있을 때만 보이도록.
            nav_menu.getItem(nav_menu.size() - 1).setVisible(menu_visible);
        }
        if(((HaiipClientApplication) getApplicationContext()).runningOnAndroidTV()) {
            Button tv_logout_btn = findViewById(R.id.tv_logout_btn);
            if(menu_visible) {
                tv_logout_btn.setVisibility(View.VISIBLE);
            } else {
                tv_logout_btn.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Stores the flag for refreshNavMenuTitle and applies it to the second-to-last menu item,
     * where coupon connect must stay. On Android TV the coupon button follows the same flag.
     */
    public void setCouponConnectVisibility(boolean menu_visible) {
        coupon_connect_visible = menu_visible;
        if (navigationView != null) {
            Menu nav_menu = navigationView.getMenu();
            // 맨 아래에서 두번째 위치한 쿠폰 접속 메뉴
            nav_menu.getItem(nav_menu.size() - 2).setVisible(menu_visible);
        }
        if(((HaiipClientApplication) getApplicationContext()).runningOnAndroidTV()) {
            Button tv_coupon_connect_btn = findViewById(R.id.tv_coupon_connect_btn);
            if(menu_visible) {
                tv_coupon_connect_btn.setVisibility(View.VISIBLE);
            } else {
                tv_coupon_connect_btn.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Resets the menus to the logged-out state, removes the stored parent id, tokens and password,
     * then queues navigation to the login screen. After this, every access-token check in the
     * class treats the user as logged out.
     */
    public void setLogout() {
        setLogoutMenuVisibility(false);
        setCouponConnectVisibility(true);

        ConfigManager.getInstance(getApplicationContext()).removeParentId();
        ConfigManager.getInstance(getApplicationContext()).removeRefreshToken();
        ConfigManager.getInstance(getApplicationContext()).removeAccessToken();
        ConfigManager.getInstance(getApplicationContext()).removePassword();

        setMainNavigate(R.id.action_global_loginFragment);

    }

    /**
     * Picks the single-IP screen unless the service type is "dynamic" or "dynamic_premium", or is
     * "static" or "premium" with a user id lacking "@". For example, "static" with "abc" gives
     * false, and "static" with "abc@x" gives true. Any other type also gives true.
     */
    public static boolean isUseSingleIP(Context context) {
        ConfigManager configManager = ConfigManager.getInstance(context);
        String server_type = configManager.getServiceType();
        String userid = configManager.getUserid();

        if (server_type.equalsIgnoreCase("dynamic")) {
            return false;
        } else if (server_type.equalsIgnoreCase("dynamic_premium")) {
            return false;
        } else if (server_type.equalsIgnoreCase("static") && !userid.contains("@")) {
            return false;
        } else if (server_type.equalsIgnoreCase("premium") && !userid.contains("@")) {
            return false;
        }
        return true;
    }
}
