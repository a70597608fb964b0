/*
 * Covers three core parts under Robolectric. A ManagerClient is joined to a real loopback socket
 * pair so its frames can be checked byte by byte, and what it reads goes through OpenVPNService's
 * handler to a Recorder callback. VpnStatus must replay the last state to a newly added listener.
 * ConfigManager's checked IP list and use history must read back as stored. Static state is reset
 * before each test so tests do not see one another's state.
 */
package com.beldanix.haiip.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.beldanix.haiip.AppHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Core: ManagerClient's byte order on a real socket, VpnStatus listeners, ConfigManager's stored forms. */
@RunWith(RobolectricTestRunner.class)
public class CoreTest {

    @Before
    public void reset() {
        AppHost.resetStatics();
    }

    /**
     * Writes one 272-byte list item: four address bytes in address order, then three ints in the
     * frame's byte order, and the computer name padded with zeros to 256 bytes (4 + 4 + 4 + 4 +
     * 256 = 272). The padding assumes one byte per character. The third int, 30, is what later
     * reads back as remain_day.
     */
    private static void item(ByteBuffer frame, int a, int b, int c, int d, int idnum, int status, String computer) {
        frame.put(new byte[]{(byte) a, (byte) b, (byte) c, (byte) d}).putInt(idnum).putInt(status).putInt(30);
        frame.put(computer.getBytes()).put(new byte[256 - computer.length()]);
    }

    @Test
    public void manager_frames_keep_ip_bytes_in_address_order() throws Exception {
        // Created but never bound by the system; onBind is called directly to get the internal
        // binder.
        OpenVPNService service = Robolectric.buildService(OpenVPNService.class).create().get();
        IOpenVPNServiceInternal binder = IOpenVPNServiceInternal.Stub.asInterface(
                service.onBind(new Intent(OpenVPNService.START_SERVICE)));
        Recorder rec = new Recorder();
        binder.registerCallback(rec);
        // Marks the third item of the list below as checked.
        binder.setCheckedIPList(Arrays.asList("1.2.3.4"));
        // An inner class, so it needs a service instance; it forwards the client's messages to the
        // service.
        OpenVPNService.ManageClientMessageHandler handler = service.new ManageClientMessageHandler();

        // Port 0 takes any free port; the client end goes to the ManagerClient and the accepted
        // end stays with the test.
        try (ServerSocketChannel server = ServerSocketChannel.open().bind(new InetSocketAddress("127.0.0.1", 0));
             SocketChannel client = SocketChannel.open(server.getLocalAddress());
             SocketChannel peer = server.accept()) {
            ManagerClient mc = new ManagerClient(handler, "tester", "tester", "static", false, "", "127.0.0.1", "10.8.0.2");
            // The private channel is set by reflection, so ManagerClient sends and reads on this
            // socket without connecting itself.
            Field channel = ManagerClient.class.getDeclaredField("client_sock_channel");
            channel.setAccessible(true);
            channel.set(mc, client);

            // The 16 bytes sent: little-endian ints 16 (the frame length), 3 and 1, then the four
            // address bytes in the order they are written.
            mc.requestUseIp(Util.ip2long("1.2.3.4"));
            ByteBuffer sent = ByteBuffer.allocate(16);
            while (sent.hasRemaining()) peer.read(sent);
            assertArrayEquals(new byte[]{16, 0, 0, 0, 3, 0, 0, 0, 1, 0, 0, 0, 1, 2, 3, 4}, sent.array());

            // IP_LIST_INIT with three 272-byte static items
            ByteBuffer frame = ByteBuffer.allocate(12 + 3 * 272).order(ByteOrder.LITTLE_ENDIAN);
            // Header: total length 12 + 816 = 828, type 0x0a, count 3.
            frame.putInt(12 + 3 * 272).putInt(0x0a).putInt(3);
            item(frame, 1, 2, 3, 10, 7, 1, "");
            item(frame, 2, 0, 0, 4, 8, 0, "pc-2");
            item(frame, 1, 2, 3, 4, 9, 2, "");
            frame.flip();
            while (frame.hasRemaining()) peer.write(frame);
            // The expected return is 824, the frame length less 4.
            assertEquals(8 + 3 * 272, mc.tcp_recv_process());
        }
        // Handler messages post to the main looper, so the callbacks run only when it is idled.
        shadowOf(Looper.getMainLooper()).idle();

        // The pushed list keeps the wire order.
        assertEquals(Arrays.asList("1.2.3.10", "2.0.0.4", "1.2.3.4"), rec.ips());
        Map second = rec.list.get(1);
        // idnum, status and remain_day arrive as Long, and checked arrives as an Integer flag.
        assertEquals(Arrays.asList(8L, 0L, 30L, "pc-2", 0), Arrays.asList(second.get("idnum"), second.get("status"),
                second.get("remain_day"), second.get("computer"), second.get("checked")));
        assertEquals(1, rec.list.get(2).get("checked"));

        // address order, neither the text's nor the wire value's
        binder.request_asc_SetIPList();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("1.2.3.4", "1.2.3.10", "2.0.0.4"), rec.ips());
        binder.request_desc_SetIPList();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("2.0.0.4", "1.2.3.10", "1.2.3.4"), rec.ips());

        // the manager connection lost: the screens are told and the held list is emptied
        handler.sendEmptyMessage(3);
        shadowOf(Looper.getMainLooper()).idle();
        // After the loss, a list request pushes an empty list, and manageClosed is recorded
        // exactly once.
        binder.requestSetIPList();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("manageClosed"), rec.events);
        assertEquals(0, rec.list.size());
    }

    @Test
    public void state_listener_added_after_a_change_gets_it_at_once() {
        // The state is set before any listener exists.
        VpnStatus.updateStateString("CONNECTED", "10.8.0.2", 0, ConnectionStatus.LEVEL_CONNECTED);
        List<String> seen = new ArrayList<>();
        VpnStatus.StateListener listener = new VpnStatus.StateListener() {
            @Override public void updateState(String state, String msg, int resid, ConnectionStatus level) {
                seen.add(state + " " + msg + " " + level);
            }
            @Override public void setConnectedVPN(String uuid) { }
        };
        // Removed at once, so the one entry can only have come from addStateListener replaying the
        // last state.
        VpnStatus.addStateListener(listener);
        VpnStatus.removeStateListener(listener);
        assertEquals(Arrays.asList("CONNECTED 10.8.0.2 LEVEL_CONNECTED"), seen);
    }

    @Test
    public void config_reads_back_checked_ips_and_use_history() {
        ConfigManager cm = ConfigManager.getInstance(RuntimeEnvironment.getApplication());
        ArrayList<String> checked = new ArrayList<>(Arrays.asList("203.0.113.12", "203.0.113.11"));
        // Order must survive the round trip, since the expected list is not sorted.
        cm.setCheckedIP(checked);
        assertEquals(checked, cm.getCheckedIP());

        HashMap<String, Long> history = new HashMap<>();
        // A 13-digit millisecond value shows that stored longs are not cut to int.
        history.put("198.51.100.11", 1765800000123L);
        history.put("198.51.100.12", 1500L);
        cm.setIPUseHistory(history);
        assertEquals(history, cm.getIPUseHistory());

        // Empty forms must read back as empty collections, not null, since size is called on them.
        cm.setCheckedIP(new ArrayList<>());
        cm.setIPUseHistory(new HashMap<>());
        assertEquals(0, cm.getCheckedIP().size() + cm.getIPUseHistory().size());
    }
}
