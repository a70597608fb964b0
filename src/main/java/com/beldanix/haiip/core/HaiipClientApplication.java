/*
 * Process-wide holder of lookup tables. At startup, onCreate parses the help-comment string array
 * into a map. The service and suffix maps start empty and are replaced whole when their setter
 * receives a JSON object, with each member becoming a string entry. The getters return the live
 * maps, so every caller shares them.
 */
package com.beldanix.haiip.core;

import android.app.Application;
import android.content.res.Configuration;

import com.beldanix.haiip.R;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class HaiipClientApplication extends Application {

    private static LinkedHashMap<String, String> service_map = new LinkedHashMap<>();
    private static HashMap<String, String> suffix_map = new HashMap<>();
    private static HashMap<String, String> main_nav_help_comments = new HashMap<>();

    @Override
    public void onCreate() {
        super.onCreate();
        // "nav_item|comment" per drawer item that carries a help comment
        HashMap<String, String> comments = new HashMap<>();
        for (String item : getResources().getStringArray(R.array.main_nav_help_comments)) {
            // A limit of 2 splits at the first bar only: "a|b|c" gives key a and comment "b|c". An
            // item with no bar maps to an empty comment, and a repeated key keeps the later item.
            String[] kv = item.split("\\|", 2);
            comments.put(kv[0], kv.length > 1 ? kv[1] : "");
        }
        main_nav_help_comments = comments;
    }

    public boolean runningOnAndroidTV() {
        // Masking keeps only the UI mode type bits, dropping the night-mode bits before the
        // comparison.
        int mode = getResources().getConfiguration().uiMode & Configuration.UI_MODE_TYPE_MASK;
        return mode == Configuration.UI_MODE_TYPE_TELEVISION;
    }

    private static HashMap<String, String> toMap(JsonObject json, HashMap<String, String> map) {
        for (Map.Entry<String, JsonElement> e : json.entrySet()) {
            // getAsString throws on a value that is not a primitive; because the setters assign
            // only after this loop returns, a failed conversion leaves the previous map in place.
            map.put(e.getKey(), e.getValue().getAsString());
        }
        return map;
    }

    public static void setServiceMap(JsonObject services) {
        // The cast holds because toMap returns the LinkedHashMap it was given, which keeps the
        // JSON member order.
        service_map = (LinkedHashMap<String, String>) toMap(services, new LinkedHashMap<>());
    }

    public static LinkedHashMap<String, String> getServiceMap() {
        return service_map;
    }

    public static void setSuffixMap(JsonObject suffixes) {
        suffix_map = toMap(suffixes, new HashMap<>());
    }

    public static HashMap<String, String> getSuffixMap() {
        return suffix_map;
    }

    public static HashMap<String, String> getMain_nav_help_comments() {
        return main_nav_help_comments;
    }
}
