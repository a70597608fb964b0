/*
 * Holds the latest VPN state and a rolling log in static fields, which every synchronized method
 * guards with the class lock. updateStateString records the new state, writes it to the log, then
 * tells each state listener. newLogItem appends a timestamped line and tells each log listener.
 * Listeners are called on the caller's thread while that lock is held.
 */
package com.beldanix.haiip.core;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;

/**
 * The VPN's current state and log, shared by the service and the screens. A listener added with
 * addStateListener is told the current state at once.
 */
public class VpnStatus {

    public interface StateListener {
        void updateState(String state, String logmessage, int localizedResId, ConnectionStatus level);

        void setConnectedVPN(String uuid);
    }

    public interface LogListener {
        void newLog(String line);
    }

    /**
     * Upper bound on logbuffer; newLogItem drops the oldest line as soon as a 1001st is added.
     */
    private static final int MAX_LOG = 1000;

    private static final LinkedList<String> logbuffer = new LinkedList<>();
    private static final ArrayList<StateListener> stateListener = new ArrayList<>();
    private static final ArrayList<LogListener> logListener = new ArrayList<>();

    private static String mLaststate = "NOPROCESS";
    private static String mLaststatemsg = "";
    private static int mLastStateresid = 0;
    private static ConnectionStatus mLastLevel = ConnectionStatus.LEVEL_NOTCONNECTED;

    public static synchronized void addStateListener(StateListener sl) {
        // A listener that is already registered is skipped and is not told the state again.
        if (!stateListener.contains(sl)) {
            stateListener.add(sl);
            sl.updateState(mLaststate, mLaststatemsg, mLastStateresid, mLastLevel);
        }
    }

    public static synchronized void removeStateListener(StateListener sl) {
        stateListener.remove(sl);
    }

    public static synchronized void updateStateString(String state, String msg, int resid, ConnectionStatus level) {
        mLaststate = state;
        mLaststatemsg = msg;
        mLastStateresid = resid;
        mLastLevel = level;
        logInfo(state + (msg == null || msg.isEmpty() ? "" : " " + msg));
        // Iterating a copy lets a listener remove itself from inside updateState without breaking
        // the loop.
        for (StateListener sl : new ArrayList<>(stateListener)) {
            sl.updateState(state, msg, resid, level);
        }
    }

    public static synchronized ConnectionStatus getLastLevel() {
        return mLastLevel;
    }

    public static synchronized String getLastCleanLogMessage(Context c) {
        // For state CONNECTED with message "ok" this gives "CONNECTED: ok"; with a null or empty
        // message it gives just "CONNECTED".
        String message = mLaststatemsg == null ? "" : mLaststatemsg;
        return message.isEmpty() ? mLaststate : mLaststate + ": " + message;
    }

    public static void logInfo(String msg) {
        newLogItem("I", msg);
    }

    public static void logWarning(String msg) {
        newLogItem("W", msg);
    }

    public static void logError(String msg) {
        newLogItem("E", msg);
    }

    private static synchronized void newLogItem(String level, String msg) {
        // Each line reads as date and time, a one-letter level I, W or E, then the message.
        String line = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + " " + level + " " + msg;
        logbuffer.add(line);
        if (logbuffer.size() > MAX_LOG) {
            logbuffer.removeFirst();
        }
        for (LogListener ll : new ArrayList<>(logListener)) {
            ll.newLog(line);
        }
    }

    public static synchronized String[] getlogbuffer() {
        return logbuffer.toArray(new String[0]);
    }

    public static synchronized void addLogListener(LogListener ll) {
        // There is no duplicate check here, so a listener added twice receives every line twice.
        logListener.add(ll);
    }

    public static synchronized void removeLogListener(LogListener ll) {
        logListener.remove(ll);
    }
}
