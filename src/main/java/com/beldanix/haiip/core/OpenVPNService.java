/*
 * Runs one VPN session at a time. A START_VPN command quietly stops any previous Connection and
 * starts a new one, whose thread launches the OpenVPN program and answers on its management
 * socket. The CONNECTED state is posted to the main looper, where on_connected builds the tunnel
 * and starts a ManagerClient thread. The manager's messages come back through
 * ManageClientMessageHandler into on_manager_message, which keeps ip_list, the checked set and the
 * IP in use, and sends changes to bound screens through broadcast. Shared fields are guarded by
 * the service's monitor, and release together with the stale flag keeps a stopped session's late
 * events from reaching a new one.
 */
package com.beldanix.haiip.core;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.os.SystemClock;
import android.text.TextUtils;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

/**
 * The VPN service. START_VPN runs the OpenVPN client program (libopenvpn.so in the app's native
 * library folder) and speaks its management interface on a loopback socket; once connected it
 * builds the tunnel and logs in to the manager server (ManagerClient), whose IP list it holds for
 * the bound screens. Every VpnStatus state and every callback push runs on the main looper.
 */
public class OpenVPNService extends VpnService {
    public static final String START_SERVICE = "com.beldanix.haiip.START_SERVICE";
    public static final String START_VPN = "com.beldanix.haiip.START_VPN";
    public static final String AUTOCHANGESTART = "com.beldanix.haiip.AUTOCHANGESTART";
    public static final String AUTOCHANGESTOP = "com.beldanix.haiip.AUTOCHANGESTOP";

    public static final int VPN_PORT = 1194;
    private static final String OPENVPN_BINARY = "libopenvpn.so";

    private final Handler main_handler = new Handler(Looper.getMainLooper());
    /**
     * Screens registered through the binder; this list is only walked inside broadcast, on the
     * main looper.
     */
    private final RemoteCallbackList<IOpenVPNServiceInternalCallback> callbacks = new RemoteCallbackList<>();

    // 접속 정보 (START_VPN)
    private String parent_id = "", myip_id = "", service_type = "", server = "";
    private String dynamic_product = "", dynamic_product_name = "";
    private boolean is_dynamic_lite;

    /**
     * Volatile so the binder's isVPNConnected and the auto-change timer see a stop made on another
     * thread.
     */
    private volatile Connection connection;   // null once stopped
    /**
     * Not cleared by release, so onDestroy can still mark the last session quiet after connection
     * has become null.
     */
    private Connection last_connection;
    private ParcelFileDescriptor tun;
    private ManagerClient manager_client;
    private Thread manager_thread;
    private ManageClientMessageHandler manage_handler;
    /**
     * Set in onDestroy; manager messages still queued after that point are dropped by the handler.
     */
    private boolean destroyed;

    // 관리 서버에서 받은 아이피 목록과 선택
    private ArrayList<HashMap> ip_list = new ArrayList<>();
    /**
     * IPs are held as dotted text, the same form ip_of produces, so contains compares like with
     * like.
     */
    private ArrayList<String> checked_ip_list = new ArrayList<>();
    /**
     * Empty until the manager reports an applied IP; ip_applied compares against it to record the
     * IP being left.
     */
    private String current_use_ip = "";
    /**
     * Reset on each start, so GETIPLIST_COMPLETED is reported only for a session's first list.
     */
    private boolean ip_list_reported;
    /**
     * Start time in wall-clock ms, start time in elapsedRealtime for measuring durations, and the
     * expiry the manager sends; all three are zeroed at each start.
     */
    private long vpn_start_time, vpn_elapse_time, vpn_dynamic_expire_time;

    private int auto_change_min = 5;
    /**
     * Re-posts itself after each change, so the period is counted from the last run; once
     * connection is null it stops re-posting.
     */
    private final Runnable auto_change = new Runnable() {
        @Override
        public void run() {
            if (connection == null) return;
            checked_ip_change();
            main_handler.postDelayed(this, auto_change_min * 60000L);
        }
    };

    private final IOpenVPNServiceInternal.Stub mBinder = new IOpenVPNServiceInternal.Stub() {
        @Override public boolean isVPNConnected() { return connection != null; }
        @Override public void stopVPN(boolean replaceConnection) { stop_vpn(replaceConnection); }
        @Override public void registerCallback(IOpenVPNServiceInternalCallback cb) { if (cb != null) callbacks.register(cb); }
        @Override public void unregisterCallback(IOpenVPNServiceInternalCallback cb) { if (cb != null) callbacks.unregister(cb); }
        @Override public void manage_requestUseIP(long ip) { request_use_ip(ip); }
        @Override public void setCheckedIPList(List<String> list) { set_checked(list); }
        // Returns a copy taken under the service lock, so the caller cannot change the held list.
        @Override public List<String> getCheckedIPList() { synchronized (OpenVPNService.this) { return new ArrayList<>(checked_ip_list); } }
        @Override public void checked_ip_change_request() { checked_ip_change(); }
        @Override public void setClearUseHistory() { clear_use_history(); }
        @Override public void request_random_SetIPList() { sort_ip_list(null); }
        @Override public void request_asc_SetIPList() { sort_ip_list(ADDRESS_ORDER); }
        @Override public void request_desc_SetIPList() { sort_ip_list(Collections.reverseOrder(ADDRESS_ORDER)); }
        @Override public void requestSetIPList() { push_ip_list(); }
        @Override public long getVpnStartTime() { return vpn_start_time; }
        @Override public long getVpnElapseTime() { return vpn_elapse_time; }
        @Override public long getVpnDynamicExpireTime() { return vpn_dynamic_expire_time; }
        @Override public String getCurrentUseIP() { return current_use_ip; }
        @Override public String getServiceType() { return service_type; }
        @Override public String getDynamicProduct() { return dynamic_product; }
        @Override public String getDynamicProductName() { return dynamic_product_name; }
    };

    @Override
    public IBinder onBind(Intent intent) {
        // Only START_SERVICE binds the internal interface; every other bind gets VpnService's own
        // binder.
        if (intent != null && START_SERVICE.equals(intent.getAction())) {
            return mBinder;
        }
        return super.onBind(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent gives a null action, so no command runs; START_NOT_STICKY keeps the system
        // from restarting the service with a null intent.
        String action = intent == null ? null : intent.getAction();
        if (START_VPN.equals(action)) start_vpn(intent);
        else if (AUTOCHANGESTART.equals(action)) start_auto_change(intent.getIntExtra("change_min", 5));
        else if (AUTOCHANGESTOP.equals(action)) stop_auto_change();
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        Connection last = last_connection;
        // stop_vpn(false) posts DISCONNECTING. Marking the session quiet afterwards posts
        // NOTCONNECTED right behind it on the same looper and suppresses the NOTCONNECTED the
        // Connection thread would post when the process ends.
        stop_vpn(false);
        destroyed = true;
        // 프로세스가 끝나기를 기다리지 않고 여기서 끊김을 알린다.
        if (last != null && !last.quiet) {
            last.quiet = true;
            state("NOTCONNECTED", "", ConnectionStatus.LEVEL_NOTCONNECTED);
        }
        callbacks.kill();
        super.onDestroy();
    }

    private static String extra(Intent intent, String name) {
        return intent.getStringExtra(name) == null ? "" : intent.getStringExtra(name);
    }

    private synchronized void start_vpn(Intent intent) {
        // The stop is quiet, so the replaced session posts neither DISCONNECTING nor NOTCONNECTED
        // and screens see START next.
        stop_vpn(true);
        parent_id = extra(intent, "parent_id");
        myip_id = extra(intent, "myip_id");
        service_type = extra(intent, "service_type");
        is_dynamic_lite = intent.getBooleanExtra("is_dynamic_lite", false);
        dynamic_product = extra(intent, "dynamic_product");
        dynamic_product_name = extra(intent, "dynamic_product_name");
        server = extra(intent, "server");

        ConfigManager cm = ConfigManager.getInstance(this);
        // Premium multi means a service type of premium, compared case-insensitively, with a
        // myip_id that contains no @.
        cm.setPremiumMulti(service_type.equalsIgnoreCase("premium") && !myip_id.contains("@"));
        // Checks saved in an earlier session are applied to the first IP list that arrives.
        checked_ip_list = cm.getCheckedIP();
        ip_list_reported = false;
        vpn_start_time = vpn_elapse_time = vpn_dynamic_expire_time = 0;

        // Posted before the Connection thread starts, so START always comes before that session's
        // own states on the main looper.
        state("START", myip_id, ConnectionStatus.LEVEL_START);
        connection = last_connection = new Connection(myip_id, extra(intent, "password"), server);
        connection.start();
    }

    /** Stops the connection; quiet: no DISCONNECTING / NOTCONNECTED (a new one replaces it). */
    private synchronized void stop_vpn(boolean quiet) {
        Connection c = connection;
        // Already stopped: nothing to do, so repeated stops have no effect.
        if (c == null) return;
        // release clears connection first, so a CONNECTED already queued by this session fails the
        // current-session check in on_connected.
        release();
        if (quiet) c.quiet = true;
        else state("DISCONNECTING", "", ConnectionStatus.LEVEL_DISCONNECTING);
        // halt works on its own thread, so this returns without waiting for the process to exit.
        c.halt();
    }

    /** Everything but the OpenVPN client: timer, manager connection, tunnel, held list. */
    private synchronized void release() {
        connection = null;
        stop_auto_change();
        // Messages the old ManagerClient has already queued are ignored from here on.
        if (manage_handler != null) manage_handler.stale = true;
        if (manager_thread != null) manager_thread.interrupt();
        manage_handler = null;
        manager_thread = null;
        manager_client = null;
        try {
            if (tun != null) tun.close();
        } catch (IOException ignored) { }
        tun = null;
        ip_list = new ArrayList<>();
        current_use_ip = "";
    }

    private void state(String state, String msg, ConnectionStatus level) {
        // Every status change is posted, so VpnStatus is updated only on the main looper and in
        // posting order.
        main_handler.post(() -> VpnStatus.updateStateString(state, msg, 0, level));
    }

    // 메인 루퍼에서: 터널, 시작 시각, 관리 서버 접속, 자동 변경
    private synchronized void on_connected(Connection c, String tunnel_ip) {
        // A CONNECTED posted by a session that has since been stopped or replaced is ignored.
        if (c != connection) return;
        VpnStatus.updateStateString("CONNECTED", tunnel_ip, 0, ConnectionStatus.LEVEL_CONNECTED);
        // May be null when the tunnel cannot be established; the session still goes on to log in
        // to the manager.
        tun = build_tunnel(tunnel_ip);
        vpn_start_time = System.currentTimeMillis();
        vpn_elapse_time = SystemClock.elapsedRealtime();

        manage_handler = new ManageClientMessageHandler();
        // The manager client receives the session's details and the tunnel IP, and reports back
        // only through manage_handler.
        manager_client = new ManagerClient(manage_handler, parent_id, myip_id, service_type, is_dynamic_lite,
                dynamic_product, server, tunnel_ip);
        manager_thread = new Thread(manager_client, "manager-client");
        // Daemon, so this thread does not keep the process alive; release interrupts it.
        manager_thread.setDaemon(true);
        manager_thread.start();

        ConfigManager cm = ConfigManager.getInstance(this);
        // The saved auto-change setting starts the timer again for each new session.
        if (cm.getAutoChange()) {
            start_auto_change(cm.getAutoChangeMin());
        }
    }

    private ParcelFileDescriptor build_tunnel(String tunnel_ip) {
        ConfigManager cm = ConfigManager.getInstance(this);
        Builder builder = new Builder();
        builder.setSession(myip_id);
        try {
            builder.addAddress(InetAddress.getByName(tunnel_ip), 32);
            builder.addRoute(InetAddress.getByName("0.0.0.0"), 0);
        } catch (IOException | IllegalArgumentException e) {
            VpnStatus.logError("터널 주소를 설정하지 못했습니다: " + tunnel_ip);
        }
        if (cm.getDnsCustom()) {
            String dns = cm.getCustomDnsIP();
            try {
                // A custom address that does not parse is logged and left out, so no DNS server is
                // added here.
                builder.addDnsServer(InetAddress.getByName(dns));
                VpnStatus.logInfo("DNS: " + dns + " (사용자 지정)");
            } catch (IOException | IllegalArgumentException e) {
                VpnStatus.logWarning("DNS 주소가 올바르지 않습니다: " + dns);
            }
        } else {
            VpnStatus.logInfo("DNS: 서버 기본값");
        }

        boolean include = cm.getAppAllowIsInclude();
        ArrayList<String> apps = cm.getAppAllowList();
        for (String app : apps) {
            try {
                // Include mode limits the tunnel to the listed apps, and exclude mode keeps the
                // listed apps out. A package that is not installed throws NameNotFoundException
                // and is logged and skipped, so one outdated entry does not stop the others.
                if (include) builder.addAllowedApplication(app);
                else builder.addDisallowedApplication(app);
            } catch (PackageManager.NameNotFoundException | RuntimeException e) {
                VpnStatus.logWarning(app + " 앱을 설정하지 못했습니다.");
            }
        }
        VpnStatus.logInfo("앱 설정(" + (include ? "포함" : "제외") + "): " + (apps.isEmpty() ? "없음" : TextUtils.join(", ", apps)));

        try {
            // establish returns null when the app is not prepared for VPN, and an exception here
            // also yields null, so tun may be null.
            return builder.establish();
        } catch (RuntimeException e) {
            VpnStatus.logError("터널을 만들지 못했습니다: " + e);
            return null;
        }
    }

    // ----- 관리 서버 (ManagerClient) -----

    public class ManageClientMessageHandler extends Handler {
        /**
         * Set by release; volatile because it is written under the service lock but read in
         * handleMessage.
         */
        private volatile boolean stale = false;

        public ManageClientMessageHandler() {
            // Bound to the main looper, so on_manager_message runs there whichever thread
            // ManagerClient sends from.
            super(Looper.getMainLooper());
        }

        @Override
        public void handleMessage(Message msg) {
            if (!stale && !destroyed) {
                on_manager_message(msg);
            }
        }
    }

    private interface CallbackCall {
        void call(IOpenVPNServiceInternalCallback cb) throws RemoteException;
    }

    /**
     * Runs on the main looper. beginBroadcast and finishBroadcast must pair, and a callback that
     * throws is only printed, so the remaining screens still get the call.
     */
    private void broadcast(CallbackCall call) {
        main_handler.post(() -> {
            int n = callbacks.beginBroadcast();
            for (int i = 0; i < n; i++) {
                try {
                    call.call(callbacks.getBroadcastItem(i));
                } catch (RemoteException | RuntimeException e) {
                    e.printStackTrace();
                }
            }
            callbacks.finishBroadcast();
        });
    }

    private synchronized void on_manager_message(Message msg) {
        // Dispatches on the manager's message codes; an unknown code is ignored.
        switch (msg.what) {
            case 1:
                // Code 1: the manager address that was reached, stored as text.
                ConfigManager.getInstance(this).setLastManagerIPPort(String.valueOf(msg.obj));
                break;
            case 2:
                // Code 2: a full IP list, which is annotated, adopted and then pushed to the
                // screens.
                hold_ip_list((ArrayList<HashMap>) msg.obj);
                push_ip_list();
                if (!ip_list_reported) {
                    ip_list_reported = true;
                    state("GETIPLIST_COMPLETED", "", ConnectionStatus.LEVEL_GETIPLIST_COMPLETED);
                }
                break;
            case 3:
                // Code 3: the manager connection closed. The held list is emptied and the screens
                // are told, but no new list is pushed.
                ip_list = new ArrayList<>();
                broadcast(cb -> cb.manageClosed());
                break;
            case 4: {
                String message = String.valueOf(msg.obj);
                broadcast(cb -> cb.view_message(message));
                VpnStatus.logWarning(message);
                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
                // Code 4 ends the session: stop_vpn(false) posts DISCONNECTING, and because the
                // stop is not quiet, the Connection later posts NOTCONNECTED.
                stop_vpn(false);
                break;
            }
            case 5:
                // Code 5: the expiry time, accepted as any Number.
                vpn_dynamic_expire_time = ((Number) msg.obj).longValue();
                break;
            case 6:
                ip_applied(String.valueOf(msg.obj));
                break;
            case 7: {
                String message = String.valueOf(msg.obj);
                // Code 7: a message passed to the screens only; the session is unchanged.
                broadcast(cb -> cb.view_message(message));
                break;
            }
            case 8:
            case 9: {
                HashMap info = (HashMap) msg.obj;
                String ip = String.valueOf(info.get("ip"));
                String computer = String.valueOf(info.get("computer"));
                // Codes 8 and 9 both set the IP's status to 0 along with the computer's name; 8
                // calls another_use and 9 calls ip_disable.
                boolean another = msg.what == 8;
                set_status(ip, 0, computer);
                broadcast(cb -> {
                    if (another) cb.another_use(ip, computer);
                    else cb.ip_disable(ip, computer);
                });
                break;
            }
            case 10: {
                String ip = String.valueOf(msg.obj);
                // Code 10 sets the IP's status back to 1.
                set_status(ip, 1, "");
                broadcast(cb -> cb.ip_enable(ip));
                break;
            }
        }
    }

    private boolean is_dynamic() {
        // Dynamic types track a last-use time per IP; rows of other types get no use_time field.
        return service_type.equalsIgnoreCase("dynamic") || service_type.equalsIgnoreCase("dynamic_premium");
    }

    private static String ip_of(HashMap map) {
        // The row's ip is a number held as text, parsed and turned into dotted form; a non-numeric
        // value throws NumberFormatException.
        return Util.long2ip(Long.parseLong(String.valueOf(map.get("ip"))));
    }

    /**
     * Linear search that returns the first row with that dotted IP, or null.
     */
    private HashMap find_ip(String ip) {
        for (HashMap map : ip_list) {
            if (ip_of(map).equals(ip)) return map;
        }
        return null;
    }

    private void hold_ip_list(ArrayList<HashMap> list) {
        HashMap<String, Long> history = ConfigManager.getInstance(this).getIPUseHistory();
        for (HashMap map : list) {
            String ip = ip_of(map);
            // checked is 1 or 0 according to the saved set, written into the manager's own row
            // maps.
            map.put("checked", checked_ip_list.contains(ip) ? 1 : 0);
            if (is_dynamic()) {
                Long use_time = history.get(ip);
                map.put("use_time", use_time == null ? 0L : use_time);
            }
        }
        // The list is adopted rather than copied, so later status changes edit these same maps.
        ip_list = list;
    }

    /** Keeps the held rows' status (static types) in step with what the screens are told. */
    private void set_status(String ip, long status, String computer) {
        HashMap map = find_ip(ip);
        // Only rows that arrived with a status field are updated, so a row without one never gains
        // it. The codes set here are 0 for another or disabled, 1 for enabled, and 2 for in use on
        // this device.
        if (map != null && map.containsKey("status")) {
            map.put("status", status);
            map.put("computer", computer);
        }
    }

    private void ip_applied(String ip) {
        long now = System.currentTimeMillis();
        String old_ip = current_use_ip;
        if (!old_ip.isEmpty() && !old_ip.equals(ip)) {
            ConfigManager cm = ConfigManager.getInstance(this);
            HashMap<String, Long> history = cm.getIPUseHistory();
            history.put(old_ip, now);
            cm.setIPUseHistory(history);
            HashMap old_map = find_ip(old_ip);
            if (old_map != null && old_map.containsKey("use_time")) old_map.put("use_time", now);
            set_status(old_ip, 1, "");
        }
        String model = Build.MODEL;
        // The computer field names this device by its model, or android when the model is empty.
        set_status(ip, 2, model == null || model.isEmpty() ? "android" : model);
        current_use_ip = ip;
        ConfigManager.getInstance(this).setLastUseIP(ip);
        broadcast(cb -> cb.use_ip_success(ip, now));
        state("IP_APPLY_SUCCESS", ip, ConnectionStatus.LEVEL_IP_APPLY_SUCCESS);
    }

    private synchronized void push_ip_list() {
        ArrayList<HashMap> copy = new ArrayList<>();
        // Each row is copied shallowly, so screens can keep the list without seeing later edits to
        // the held rows.
        for (HashMap map : ip_list) copy.add(new HashMap(map));
        broadcast(cb -> cb.setIPList(copy));
    }

    private void request_use_ip(long ip) {
        ManagerClient client = manager_client;
        // Without a manager connection the request is dropped.
        if (client == null) return;
        // Sent on its own thread, so the network work stays off the main looper and outside the
        // service lock.
        new Thread(() -> {
            try {
                client.requestUseIp(ip);
            } catch (RuntimeException e) {
                VpnStatus.logWarning("아이피 변경 요청을 보내지 못했습니다.");
            }
        }, "use-ip").start();
    }

    private synchronized void set_checked(List<String> list) {
        // Null clears the selection; the list is copied, so the caller's list is not kept.
        checked_ip_list = list == null ? new ArrayList<>() : new ArrayList<>(list);
        ConfigManager.getInstance(this).setCheckedIP(checked_ip_list);
        for (HashMap map : ip_list) {
            // The flags are updated in place before a single push, so screens receive all the new
            // checks together.
            map.put("checked", checked_ip_list.contains(ip_of(map)) ? 1 : 0);
        }
        push_ip_list();
    }

    /** Next checked IP after the one in use, in the list's order, wrapping; none checked: the next IP. */
    private synchronized void checked_ip_change() {
        // Example: rows A, B, C, D, with B in use (from 1) and {A, D} checked. i=1 looks at C, i=2
        // looks at D, and D is requested. If the IP in use is not listed, from stays -1 and the
        // scan starts at row 0. If only the IP in use is checked, i=n reaches it and it is
        // requested again. An empty list requests nothing.
        int n = ip_list.size();
        int from = -1;
        boolean any_checked = false;
        for (int i = 0; i < n; i++) {
            String ip = ip_of(ip_list.get(i));
            if (ip.equals(current_use_ip)) from = i;
            if (checked_ip_list.contains(ip)) any_checked = true;
        }
        for (int i = 1; i <= n; i++) {
            String ip = ip_of(ip_list.get((from + i) % n));
            if (!any_checked || checked_ip_list.contains(ip)) {
                // This only sends a request; current_use_ip changes when the manager confirms with
                // code 6.
                request_use_ip(Util.ip2long(ip));
                return;
            }
        }
    }

    private synchronized void clear_use_history() {
        ConfigManager.getInstance(this).setIPUseHistory(new HashMap<>());
        for (HashMap map : ip_list) {
            if (map.containsKey("use_time")) map.put("use_time", 0L);
        }
        push_ip_list();
    }

    /** 1.2.3.4 < 1.2.3.10: the wire value holds the first octet in its low byte. */
    private static final Comparator<HashMap> ADDRESS_ORDER = (a, b) -> Long.compare(
            Integer.reverseBytes((int) Util.ip2long(ip_of(a))) & 0xffffffffL,
            Integer.reverseBytes((int) Util.ip2long(ip_of(b))) & 0xffffffffL);

    private synchronized void sort_ip_list(Comparator<HashMap> order) {
        // Null shuffles the held list in place; in both cases the new order is pushed, and
        // checked_ip_change follows it.
        if (order == null) Collections.shuffle(ip_list);
        else Collections.sort(ip_list, order);
        push_ip_list();
    }

    // ----- 자동 변경 -----

    private synchronized void start_auto_change(int change_min) {
        // Any pending run is cancelled first, so at most one run is ever queued.
        stop_auto_change();
        // With no session, or a period under one minute, the timer stays off.
        if (connection == null || change_min < 1) return;
        auto_change_min = change_min;
        // The first change comes one full period after starting: 5 minutes is 300000 ms.
        main_handler.postDelayed(auto_change, change_min * 60000L);
    }

    private void stop_auto_change() {
        main_handler.removeCallbacks(auto_change);
    }

    // ----- OpenVPN 클라이언트와 관리 인터페이스 -----

    private static boolean alive(Process process) {
        // exitValue throws IllegalThreadStateException while the process is still running, so the
        // throw means the process is alive.
        try {
            process.exitValue();
            return false;
        } catch (IllegalThreadStateException e) {
            return true;
        }
    }

    private static String quote(String value) {
        // Backslashes are escaped before quotes, so a"b becomes "a\"b". In the other order, the
        // backslash added for the quote would itself be doubled, and the quote would end the
        // string early.
        return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    /** One run of the OpenVPN client and its management connection. */
    private class Connection implements Runnable {
        private final String username;
        private final String password;
        private final String remote;
        /** Set when this connection reports no more states (replaced, auth failed, finished). */
        volatile boolean quiet;
        /**
         * Set by halt or close; errors after it are expected and are not logged.
         */
        private volatile boolean stopping;
        private ServerSocket server_socket;
        private Socket socket;
        private Process process;
        private Writer out;

        Connection(String username, String password, String remote) {
            this.username = username;
            this.password = password;
            this.remote = remote;
        }

        void start() {
            Thread thread = new Thread(this, "openvpn-management");
            thread.setDaemon(true);
            thread.start();
        }

        @Override
        public void run() {
            String reason = "";
            try {
                // Uses the same lock as close and halt: a halt that came first prevents the
                // launch, and one that comes later finds process set.
                synchronized (this) {
                    if (stopping) return;
                    // Port 0 picks a free port, with a backlog of 1 on loopback only; the port
                    // number is passed to the program.
                    server_socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
                    String binary = new File(getApplicationInfo().nativeLibraryDir, OPENVPN_BINARY).getPath();
                    // --management-client makes the program connect to this socket,
                    // --management-query-passwords makes it ask for credentials over the socket,
                    // and --management-hold makes it wait for hold release before connecting.
                    process = new ProcessBuilder(binary, "--client", "--remote", remote, String.valueOf(VPN_PORT),
                            "--management", "127.0.0.1", String.valueOf(server_socket.getLocalPort()),
                            "--management-client", "--management-query-passwords", "--management-hold")
                            .redirectErrorStream(true).start();
                }
                // Output and errors are merged and read on another thread, so a full pipe cannot
                // stall the program.
                drain(process.getInputStream());
                // accept wakes every 500 ms to check that the program is still running; if it has
                // exited, the IOException ends the run as NOTCONNECTED with that reason.
                server_socket.setSoTimeout(500);
                Socket s = null;
                while (s == null) {
                    try {
                        s = server_socket.accept();
                    } catch (SocketTimeoutException e) {
                        if (!alive(process)) throw new IOException("OpenVPN 프로그램이 종료되었습니다.");
                    }
                }
                // The socket is stored under the lock so close can shut it, and a stop that
                // arrived during accept is detected here.
                synchronized (this) {
                    socket = s;
                    server_socket.close();
                    out = new OutputStreamWriter(s.getOutputStream(), "UTF-8");
                    if (stopping) return;
                }
                BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8"));
                // Reads until the program closes the connection; each line is handled on this
                // thread.
                for (String line; (line = in.readLine()) != null; ) on_line(line);
            } catch (IOException e) {
                // Closing the sockets during a stop also throws here; those errors are not logged,
                // and reason stays empty.
                if (!stopping) {
                    reason = String.valueOf(e.getMessage());
                    VpnStatus.logError("OpenVPN: " + reason);
                }
            } finally {
                // Cleanup and end always run; end does nothing if the session has already reported
                // its last state.
                close();
                end("NOTCONNECTED", reason, ConnectionStatus.LEVEL_NOTCONNECTED);
            }
        }

        private void drain(InputStream output) {
            Thread thread = new Thread(() -> {
                try (BufferedReader r = new BufferedReader(new InputStreamReader(output, "UTF-8"))) {
                    for (String line; (line = r.readLine()) != null; ) VpnStatus.logInfo(line);
                } catch (IOException ignored) { }
            }, "openvpn-output");
            thread.setDaemon(true);
            thread.start();
        }

        private synchronized void send(String line) {
            // Before the management connection is accepted there is no writer, so the line is
            // dropped.
            if (out == null) return;
            try {
                out.write(line + "\n");
                out.flush();
            } catch (IOException e) {
                VpnStatus.logWarning("OpenVPN 관리 연결에 쓰지 못했습니다.");
            }
        }

        private void on_line(String line) {
            if (line.startsWith(">HOLD:")) {
                // state on is sent before hold release so that every state change after the
                // release is reported.
                send("state on");
                send("hold release");
            } else if (line.startsWith(">PASSWORD:Verification Failed")) {
                // Ends the session; the EXITING state and the end in run's finally that follow
                // stay silent because quiet is then set.
                end("AUTH_FAILED", "", ConnectionStatus.LEVEL_AUTH_FAILED);
            } else if (line.startsWith(">PASSWORD:Need 'Auth'")) {
                // Both values are quoted and escaped, so spaces or quotes inside them stay within
                // one argument.
                send("username \"Auth\" " + quote(username));
                send("password \"Auth\" " + quote(password));
            } else if (line.startsWith(">STATE:")) {
                on_state(line.substring(7).split(",", -1));
            } else if (line.startsWith(">LOG:") || line.startsWith(">FATAL:")) {
                // Drops only the leading >, so the logged text keeps its LOG: or FATAL: prefix.
                VpnStatus.logInfo(line.substring(1));
            }
        }

        private void on_state(String[] f) {
            if (f.length < 2) return;
            String name = f[1];
            String info = f.length > 3 ? f[3] : "";
            switch (name) {
                case "CONNECTING":
                    report(name, "", ConnectionStatus.LEVEL_CONNECTING_NO_SERVER_REPLY_YET);
                    break;
                case "WAIT":
                case "AUTH":
                case "GET_CONFIG":
                case "ASSIGN_IP":
                    report(name, info, ConnectionStatus.LEVEL_CONNECTING_SERVER_REPLIED);
                    break;
                case "CONNECTED":
                    main_handler.post(() -> {
                        // quiet is checked on the main looper, so a session that has already ended
                        // does not connect; on_connected also checks that the session is still
                        // current.
                        if (!quiet) on_connected(this, info);
                    });
                    break;
                case "EXITING":
                    // The reason is the description field, f[2].
                    end("NOTCONNECTED", f.length > 2 ? f[2] : "", ConnectionStatus.LEVEL_NOTCONNECTED);
                    break;
                default:
                    VpnStatus.logInfo("OpenVPN: " + name);
            }
        }

        private void report(String state, String msg, ConnectionStatus level) {
            main_handler.post(() -> {
                if (!quiet) VpnStatus.updateStateString(state, msg, 0, level);
            });
        }

        /** The connection's last state (auth failure or exit), once; nothing follows it. */
        private void end(String state, String reason, ConnectionStatus level) {
            // Posted, so it runs after every state this session posted before it.
            main_handler.post(() -> {
                // Runs once per session: auth failure, EXITING and run's finally all call end, but
                // only the first one reports.
                if (quiet) return;
                quiet = true;
                synchronized (OpenVPNService.this) {
                    // Releases only while this session is still current, so a late end from a
                    // replaced session leaves the new one alone.
                    if (connection == this) release();
                }
                VpnStatus.updateStateString(state, reason, 0, level);
            });
        }

        /** Asks the client to stop ("signal SIGTERM"), then ends the process if it has not. */
        void halt() {
            // Set first, so run either stops before launching or stays silent about the errors the
            // closing causes.
            stopping = true;
            Thread thread = new Thread(() -> {
                Process p;
                synchronized (this) {
                    p = process;
                }
                // Without a management connection there is no way to send the signal, so it goes
                // straight to close.
                if (p != null && out != null) {
                    send("signal SIGTERM");
                    // Waits up to 60 × 50 ms, which is 3 s, for the program to exit on its own.
                    for (int i = 0; i < 60 && alive(p); i++) SystemClock.sleep(50);
                }
                close();
            }, "openvpn-stop");
            thread.setDaemon(true);
            thread.start();
        }

        /**
         * Closing the listening or accepted socket unblocks run's accept or readLine, which ends
         * the run; a program that is still running is destroyed.
         */
        private synchronized void close() {
            stopping = true;
            try {
                if (server_socket != null) server_socket.close();
                if (socket != null) socket.close();
            } catch (IOException ignored) { }
            if (process != null && alive(process)) process.destroy();
        }
    }
}
