/*
 * Runs the app under Robolectric against a local backend process and drives it until test
 * conditions hold. The static backend methods start stubs/backend.py on loopback, wait for its
 * ready line and keep the process in a system property, so sandboxes in the same JVM reuse it.
 * Each instance resets statics in ConfigManager and VpnStatus, points the API base at loopback,
 * creates OpenVPNService and registers its binder for the bind intent, then launches MainActivity.
 * pump and waitFor feed started-service intents to the service and idle the main looper; close
 * stops any connection before tearing down the activity and the service.
 */
package com.beldanix.haiip;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.navigation.fragment.NavHostFragment;

import com.beldanix.haiip.activities.MainActivity;
import com.beldanix.haiip.core.ConfigManager;
import com.beldanix.haiip.core.ConnectionStatus;
import com.beldanix.haiip.core.IOpenVPNServiceInternal;
import com.beldanix.haiip.core.OpenVPNService;
import com.beldanix.haiip.core.VpnStatus;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowVpnService;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Android's part under Robolectric: the backend stand-in on loopback, the application, the VPN
 * service (started intents handed to it, its binder registered for binds), MainActivity launched
 * as the launcher does, and the main looper run while the background threads work.
 */
public final class AppHost implements AutoCloseable {
    /**
     * Loopback address of the backend process; the constructor hands it to the app through the
     * haiip.api_base_url property.
     */
    public static final String API = "http://127.0.0.1:18080/";
    public static final File STUBS = new File("stubs").getAbsoluteFile();

    /**
     * This sandbox's copies of the shared values; adoptShared refreshes them from the system
     * property before each use.
     */
    private static Process backend;
    private static String backendData;
    // Robolectric loads this class anew in each sandbox (one per GraphicsMode, SDK, ...): the JVM's one
    // backend process is kept where all sandboxes see it, else a second one finds the ports taken.
    private static final String SHARED = "haiip.test.backend";

    private static void adoptShared() {
        // The property holds the process and its data file; when it is absent both copies are
        // cleared so a stale one is not reused.
        Object[] shared = (Object[]) System.getProperties().get(SHARED);
        backend = shared == null ? null : (Process) shared[0];
        backendData = shared == null ? null : (String) shared[1];
    }

    public final Application app;
    public final ServiceController<OpenVPNService> serviceController;
    public final OpenVPNService service;
    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;
    /**
     * Start ids for onStartCommand count up from 1, one per delivered intent.
     */
    private int startId = 1;

    /** The backend stand-in with stubs/data.json. */
    public static void backend() {
        backend(new File(STUBS, "data.json").getPath());
    }

    /** The backend stand-in with the given data file; restarted when the file changes. */
    public static synchronized void backend(String dataFile) {
        adoptShared();
        // A live process serving the same data file is reused; a dead one or a different file
        // leads to a restart.
        if (backend != null && backend.isAlive() && dataFile.equals(backendData)) {
            return;
        }
        stopBackend();
        try {
            // stderr is merged into stdout so one reader sees the ready line and any error text;
            // the loop blocks until the script prints backend ready or exits.
            backend = new ProcessBuilder("python3", new File(STUBS, "backend.py").getPath(), "--data", dataFile)
                    .redirectErrorStream(true).start();
            BufferedReader out = new BufferedReader(new InputStreamReader(backend.getInputStream()));
            for (String line; (line = out.readLine()) != null; ) {
                if (line.contains("backend ready")) {
                    backendData = dataFile;
                    // Published only after the ready line, so another sandbox never adopts a
                    // process that has not come up.
                    System.getProperties().put(SHARED, new Object[] {backend, dataFile});
                    Runtime.getRuntime().addShutdownHook(new Thread(backend::destroy));   // not left behind
                    // Output after the ready line is drained on a daemon thread so the process
                    // does not stall on a full pipe, and the JVM can exit without waiting for it.
                    Thread drain = new Thread(() -> {
                        try {
                            while (out.readLine() != null) { }
                        } catch (Exception ignored) { }
                    });
                    drain.setDaemon(true);
                    drain.start();
                    return;
                }
            }
        } catch (Exception e) {
            throw new AssertionError("backend stand-in did not start", e);
        }
        // Reached when output ended with no ready line, i.e. the script exited during startup.
        throw new AssertionError("backend stand-in ended before it was ready");
    }

    public static synchronized void stopBackend() {
        adoptShared();
        // Removed even when no process is recorded, so no sandbox adopts a stopped one.
        System.getProperties().remove(SHARED);
        if (backend != null) {
            backend.destroy();
            try {
                // Waiting lets the old process exit before a replacement is started on the same
                // ports.
                backend.waitFor();
            } catch (InterruptedException ignored) { }
            backend = null;
            backendData = null;
        }
    }

    public static AppHost start() {
        return new AppHost(null);
    }

    /** Starts with values already stored in ConfigManager (a login, settings). */
    public static AppHost start(java.util.function.Consumer<ConfigManager> stored) {
        return new AppHost(stored);
    }

    private AppHost(java.util.function.Consumer<ConfigManager> stored) {
        // Statics outlive a test within a sandbox, so they are reset before the app reads them.
        resetStatics();
        System.setProperty("haiip.api_base_url", API);
        app = RuntimeEnvironment.getApplication();
        // installing the app puts the OpenVPN client program in its native library folder
        app.getApplicationInfo().nativeLibraryDir = STUBS.getPath();
        // the user has agreed to the VPN once
        ShadowVpnService.setPrepareResult(null);
        // Stored values are written before the service and activity exist, so both see them from
        // their first use of ConfigManager.
        if (stored != null) {
            stored.accept(ConfigManager.getInstance(app));
        }
        serviceController = Robolectric.buildService(OpenVPNService.class).create();
        service = serviceController.get();
        // Robolectric returns this binder to any bindService with a matching intent, so screens
        // that bind with START_SERVICE reach this same service instance.
        Intent bind = new Intent(app, OpenVPNService.class).setAction("com.beldanix.haiip.START_SERVICE");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(app, OpenVPNService.class), service.onBind(bind));
        // setup() runs create, start, post-create, resume and visible; the pump then delivers
        // services started during those steps.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        pump();
    }

    /**
     * Puts the private statics back to a no-process, not-connected state and empties listener
     * lists left by earlier tests; a renamed field fails with an AssertionError.
     */
    public static void resetStatics() {
        set(ConfigManager.class, "mInstance", null);
        set(VpnStatus.class, "mLaststate", "NOPROCESS");
        set(VpnStatus.class, "mLaststatemsg", "");
        set(VpnStatus.class, "mLastLevel", ConnectionStatus.LEVEL_NOTCONNECTED);
        ((List<?>) get(VpnStatus.class, "stateListener")).clear();
        ((List<?>) get(VpnStatus.class, "logListener")).clear();
    }

    private static Field field(Class<?> c, String name) throws NoSuchFieldException {
        // setAccessible opens private fields; set and get pass a null receiver, so the field must
        // be static.
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    private static void set(Class<?> c, String name, Object value) {
        try {
            field(c, name).set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static Object get(Class<?> c, String name) {
        try {
            return field(c, name).get(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The connection values that My Info or the coupon dialog hand to MainActivity.prepareVpnService. */
    public static android.os.Bundle product(String id, String password, String type, String dynamic_product) {
        // Same keys as MyInfoFragment.onProductClick builds, with parent_id fixed to tester and
        // the server on loopback where the backend runs.
        android.os.Bundle b = new android.os.Bundle();
        b.putString("parent_id", "tester");
        b.putString("myip_id", id);
        b.putString("password", password);
        b.putString("service_type", type);
        b.putString("server", "127.0.0.1");
        b.putBoolean("is_dynamic_lite", false);
        b.putString("dynamic_product", dynamic_product);
        b.putString("dynamic_product_name", "");
        return b;
    }

    public IOpenVPNServiceInternal binder() {
        // Calls onBind directly for a fresh interface, without going through bindService.
        Intent bind = new Intent(app, OpenVPNService.class).setAction("com.beldanix.haiip.START_SERVICE");
        return IOpenVPNServiceInternal.Stub.asInterface(service.onBind(bind));
    }

    /** The service's process ended: Android tells every bound connection, and not again at unbind. */
    public static void serviceGone(Application app) {
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        // Each currently bound connection gets the disconnect call directly on the calling thread.
        for (android.content.ServiceConnection c : shadowOf(app).getBoundServiceConnections()) {
            c.onServiceDisconnected(new ComponentName(app, OpenVPNService.class));
        }
    }

    /** Hands the started intents to the service and runs what waits on the main looper. */
    public void pump() {
        // At most 50 rounds: each delivers one started intent with the next start id, then idles
        // the main looper, which may start more; e.g. one start gives a round that delivers and
        // idles, then a round that only idles and returns.
        for (int i = 0; i < 50; i++) {
            Intent started = shadowOf(app).getNextStartedService();
            if (started != null) {
                service.onStartCommand(started, 0, startId++);
            }
            shadowOf(Looper.getMainLooper()).idle();
            if (started == null) {
                return;
            }
        }
    }

    /** Pumps until the condition holds; fails after ms. */
    public void waitFor(String what, long ms, BooleanSupplier condition) {
        // Polls every 20 ms after a pump so background threads get time to post work; the
        // condition is checked before the deadline, so one that holds on the last pass still
        // passes.
        long end = System.currentTimeMillis() + ms;
        while (true) {
            pump();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                // The message names the current destination to show which screen the app stayed
                // on; fail throws, ending the loop.
                fail("timed out waiting for " + what + " (screen: " + destinationName() + ")");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    public void waitForScreen(int destination) {
        // The destination's resource entry name serves as the description, with a 15 s limit.
        waitFor(RuntimeEnvironment.getApplication().getResources().getResourceEntryName(destination), 15000,
                () -> destination() == destination);
    }

    public int destination() {
        return activity.findNavController().getCurrentDestination().getId();
    }

    public String destinationName() {
        return app.getResources().getResourceEntryName(destination());
    }

    /** The fragment on screen, after the navigation's transaction has run. */
    @SuppressWarnings("unchecked")
    public <T extends Fragment> T fragment() {
        NavHostFragment host = (NavHostFragment) activity.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);
        // Navigation commits its fragment transaction asynchronously, so pending transactions run
        // first to get the fragment just navigated to.
        host.getChildFragmentManager().executePendingTransactions();
        return (T) host.getChildFragmentManager().getPrimaryNavigationFragment();
    }

    /** Every shown text under a view, in order. */
    public static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        collect(v, out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        // A hidden or gone view is skipped with its whole subtree and empty texts are left out;
        // order is depth-first by child index, e.g. a row showing a name then an id gives [name,
        // id].
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            out.add(((TextView) v).getText().toString());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }

    @Override
    public void close() {
        // A connected VPN is stopped through the binder first; any failure there is ignored so
        // teardown still runs.
        try {
            IOpenVPNServiceInternal b = binder();
            if (b != null && b.isVPNConnected()) {
                b.stopVPN(false);
            }
        } catch (Exception ignored) { }
        // The activity is torn down before the service, and a last pump runs what those lifecycle
        // calls posted.
        controller.pause().stop().destroy();
        serviceController.destroy();
        pump();
    }
}
