/*
 * A callback stub that tests register with the service's binder. It keeps the last pushed IP list,
 * the IP of the last successful use, and a log of the other events as strings.
 */
package com.beldanix.haiip.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/** A screen's side of the service: records what the service pushes to its callbacks. */
class Recorder extends IOpenVPNServiceInternalCallback.Stub {
    /**
     * Replaced whole on each push from the service's thread while tests poll it, hence volatile;
     * it stays null until the first push.
     */
    volatile List<Map> list;
    volatile String used = "";
    /**
     * Synchronized because callbacks append from threads other than the test's.
     */
    final List<String> events = Collections.synchronizedList(new ArrayList<>());

    static String ip(Map map) {
        // The "ip" value may be any Number; its long value is turned back into dotted text.
        return Util.long2ip(((Number) map.get("ip")).longValue());
    }

    /**
     * Throws NullPointerException if no list has been pushed yet.
     */
    List<String> ips() {
        List<String> out = new ArrayList<>();
        for (Map map : list) out.add(ip(map));
        return out;
    }

    @Override public void setIPList(List iplist) { list = iplist; }
    @Override public void manageClosed() { events.add("manageClosed"); }
    @Override public void view_message(String msg) { events.add("view_message " + msg); }
    @Override public void another_use(String ip, String com) { events.add("another_use " + ip + " " + com); }
    @Override public void ip_disable(String ip, String com) { events.add("ip_disable " + ip + " " + com); }
    @Override public void ip_enable(String ip) { events.add("ip_enable " + ip); }
    /**
     * Also logged as an event, so tests can count how many uses happened.
     */
    @Override public void use_ip_success(String ip, long t) { used = ip; events.add("use " + ip); }
}
