/*
 * Persists the app's login, server, routing and UI settings in one SharedPreferences file opened
 * in multi-process mode, behind a single lazily created instance. Each getter reads straight from
 * the preferences with a fixed default, and each setter writes through one shared Editor and
 * commits at once, so a value is on disk when the setter returns. Scalars are stored natively,
 * while lists and maps are flattened to JSON text: org.json for the IP and app lists and the IP
 * history, Gson for the service and user-id suffix maps. Empty lists and maps are written as null,
 * which removes the key, so their getters fall back to an empty collection.
 */
package com.beldanix.haiip.core;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Key strings below are the names values are stored under on disk and must be kept exactly as
 * spelled; changing one orphans the value already saved under the old name and its getter returns
 * the default.
 */
public class ConfigManager {
    private static final String SETTINGS_NAME = "haiip_settings";

    private static ConfigManager mInstance = null;
    private SharedPreferences mSharedPrefs;
    private SharedPreferences.Editor mEditor;

    private final static String parentid_key = "PARENTID";
    private final static String userid_key = "USERID";
    private final static String password_key = "PASSWORD";
    private final static String dynamic_product_key = "DYNAMMICPRODUCT";
    private final static String dynamic_product_name_key = "DYNAMMICPRODUCTNAME";
    private final static String service_type_key = "SERVICETYPE";
    private final static String server_key = "SERVER";
    private final static String is_dynamic_lite_key = "ISDYNAMICLITE";
    private final static String last_manager_ip_port_key = "MANAGER_IPPORT";
    private final static String idpass_save_key = "IDPASS_SAVE";
    private final static String autologin_key = "AUTOLOGIN";
    private final static String premium_multi_key = "PREMIUM_MULTI";
    private final static String last_use_ip = "LAST_USE_IP";
    private final static String checked_ip_key = "CHECKED_IP";
    private final static String ip_use_history_key = "IP_USE_HISTORY";
    private final static String service_map_key = "SERVICE_LIST";
    private final static String userid_suffix_map_key = "USERID_SUFFIX";

    private final static String auto_change_key = "AUTOCHANGE";
    private final static String auto_change_min_key = "AUTOCHANGE_MIN";

    private final static String app_allow_include_key = "APP_ALLOW_INCLUDE";
    private final static String app_allow_list_key = "APP_ALLOW_LIST";

    private final static String dns_custom_key = "DNS_CUSTOM";
    private final static String dns_custom_ip_key = "DNS_CUSTOM_IP";


    private final static String main_nav_help_comment_disable_list = "MAIN_NAV_HELP_COMMENT_DISABLE_LIST";

    private final static String access_token_key = "ACCESS_TOKEN";
    private final static String refresh_token_key = "REFRESH_TOKEN";

    private final static String guid_key = "GUID";
    private final static String multi_use_key = "MULTIUSE";

    private final static String event_coupon_key = "EVENT_COUPON";


    /**
     * The first caller's Context opens the preferences file, and every later call returns that
     * same instance and ignores the Context it is given.
     */
    public static ConfigManager getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new ConfigManager(context);
        }
        return mInstance;
    }

    /**
     * The single Editor obtained here is reused by every setter, and each setter calls commit()
     * immediately after its put or remove, so edits are never batched across calls.
     */
    private ConfigManager(Context context) {
        mSharedPrefs = context.getSharedPreferences(SETTINGS_NAME, Context.MODE_MULTI_PROCESS);
        mEditor = mSharedPrefs.edit();
    }

    public String getParentId() {
        return mSharedPrefs.getString(parentid_key, "");
    }

    public void setParentId(String parentId) {
        mEditor.putString(parentid_key, parentId);
        mEditor.commit();
    }

    public void removeParentId() {
        mEditor.remove(parentid_key);
        mEditor.commit();
    }

    public String getUserid() {
        return mSharedPrefs.getString(userid_key, "");
    }

    public void setUserid(String userid) {
        mEditor.putString(userid_key, userid);
        mEditor.commit();
    }

    public String getPassword() {
        return mSharedPrefs.getString(password_key, "");
    }

    public void setPassword(String password) {
        mEditor.putString(password_key, password);
        mEditor.commit();
    }

    public void removePassword() {
        mEditor.remove(password_key);
        mEditor.commit();
    }

    public String getDynamicProduct() {
        return mSharedPrefs.getString(dynamic_product_key, "");
    }

    public void setDynamicProduct(String product) {
        mEditor.putString(dynamic_product_key, product);
        mEditor.commit();
    }

    public String getDynamicProductName() {
        return mSharedPrefs.getString(dynamic_product_name_key, "");
    }

    public void setDynamicProductName(String productName) {
        mEditor.putString(dynamic_product_name_key, productName);
        mEditor.commit();
    }

    public String getServiceType() {
        return mSharedPrefs.getString(service_type_key, "");
    }

    public void setServiceType(String serviceType) {
        mEditor.putString(service_type_key, serviceType);
        mEditor.commit();
    }

    public String getServer() {
        return mSharedPrefs.getString(server_key, "");
    }

    public void setServer(String server) {
        mEditor.putString(server_key, server);
        mEditor.commit();
    }

    public Boolean getIsDynamicLite() {
        return mSharedPrefs.getBoolean(is_dynamic_lite_key, false);
    }

    public void setIsDynamicLite(Boolean isDynamicLite) {
        mEditor.putBoolean(is_dynamic_lite_key, isDynamicLite);
        mEditor.commit();
    }

    public String getLastManagerIPPort() {
        return mSharedPrefs.getString(last_manager_ip_port_key, "");
    }

    public void setLastManagerIPPort(String ipPort) {
        mEditor.putString(last_manager_ip_port_key, ipPort);
        mEditor.commit();
    }

    public boolean getIdpassSave() {
        return mSharedPrefs.getBoolean(idpass_save_key, false);
    }

    public void setIdpassSave(boolean idpassSave) {
        mEditor.putBoolean(idpass_save_key, idpassSave);
        mEditor.commit();
    }

    public boolean getAutoLogin() {
        return mSharedPrefs.getBoolean(autologin_key, false);
    }
    public void setAutologin(boolean autoLogin) {
        mEditor.putBoolean(autologin_key, autoLogin);
        mEditor.commit();
    }

    public boolean getPremiumMulti() {
        return mSharedPrefs.getBoolean(premium_multi_key, false);
    }


    public void setPremiumMulti(boolean premiumMulti) {
        mEditor.putBoolean(premium_multi_key, premiumMulti);
        mEditor.commit();
    }

    public String getLastUseIP() {
        return mSharedPrefs.getString(last_use_ip, "");
    }


    public void setLastUseIP(String ip) {
        mEditor.putString(last_use_ip, ip);
        mEditor.commit();
    }

    /**
     * Returns an empty list when the key is absent or empty, or when the stored text is not a JSON
     * array; the exception is only printed.
     */
    public ArrayList<String> getCheckedIP() {
        ArrayList<String> checkedIP = new ArrayList<String>();
        String checkedIPStr = mSharedPrefs.getString(checked_ip_key, null);
        if (checkedIPStr != null && checkedIPStr.isEmpty() == false) {
            try {
                JSONArray checkedIPJson = new JSONArray(checkedIPStr);
                for (int i = 0; i < checkedIPJson.length(); i++) {
                    // optString does not throw for an element it cannot convert, so this loop
                    // never stops part way, unlike the getString loops in the app-list and
                    // help-comment getters.
                    checkedIP.add(checkedIPJson.optString(i));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }



        return checkedIP;
    }


    /**
     * Serialises the list as a JSON array string, e.g. ["a","b"] is stored as the text ["a","b"],
     * and getCheckedIP reads it back in the same order. The list must not be null because it is
     * iterated without a check.
     */
    public void setCheckedIP(ArrayList<String> checkedIP) {
        JSONArray jsonArray = new JSONArray();

        for (int i = 0; i < checkedIP.size(); i++) {
            jsonArray.put(checkedIP.get(i));
        }

        // Storing null removes the key, so an emptied list reads back through getCheckedIP's null
        // branch as an empty list instead of as the text [].
        if (jsonArray.length() > 0){
            mEditor.putString(checked_ip_key, jsonArray.toString());
        } else {
            mEditor.putString(checked_ip_key, null);
        }

        mEditor.commit();
    }

    /**
     * Rebuilds the map from a stored JSON object whose values are read as longs. If getLong fails
     * on a value, the loop stops and the map keeps the entries read before it, so a partly bad
     * string yields a partial map.
     */
    public HashMap<String, Long> getIPUseHistory() {
        HashMap<String, Long> ipUseHistory = new HashMap<String, Long>();
        String ipUseHistoryStr = mSharedPrefs.getString(ip_use_history_key, null);
        if (ipUseHistoryStr != null && ipUseHistoryStr.isEmpty() == false) {
            try {
                JSONObject ipUseHistoryJson = new JSONObject(ipUseHistoryStr);
                Iterator<String> keys = ipUseHistoryJson.keys();
                String key;
                while (keys.hasNext()) {
                    key = keys.next();
                    ipUseHistory.put(key, ipUseHistoryJson.getLong(key));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return ipUseHistory;
    }


    public void setIPUseHistory(HashMap<String, Long> ipUseHistory) {
        JSONObject ipUseHistoryJson = new JSONObject();

        Set<String> ipListSet = ipUseHistory.keySet();
        Iterator<String> it = ipListSet.iterator();

        String ip;
        Long result;
        while (it.hasNext()) {
            ip = it.next();
            // Converting through toString and parseLong turns the boxed value into a plain long,
            // so the JSON holds a number that getLong in getIPUseHistory can read.
            result = Long.parseLong(ipUseHistory.get(ip).toString());
            try {
                ipUseHistoryJson.put(ip, result);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // An empty map is stored as null, which removes the key, mirroring setCheckedIP.
        if (ipUseHistoryJson.length() > 0){
            mEditor.putString(ip_use_history_key, ipUseHistoryJson.toString());
        } else {
            mEditor.putString(ip_use_history_key, null);
        }
        mEditor.commit();
    }

    public boolean getAutoChange() {
        return mSharedPrefs.getBoolean(auto_change_key, false);
    }

    public void setAutoChange(boolean autoChange) {
        mEditor.putBoolean(auto_change_key, autoChange);
        mEditor.commit();
    }

    /**
     * Falls back to 5 when no value has been saved.
     */
    public int getAutoChangeMin() {
        return mSharedPrefs.getInt(auto_change_min_key, 5);
    }

    public void setAutoChangeMin(int min) {
        mEditor.putInt(auto_change_min_key, min);
        mEditor.commit();
    }

    /**
     * Returns null, not an empty object, when nothing is stored, so callers must check for null.
     * Text that is not valid JSON makes the Gson parser throw, and valid JSON that is not an
     * object fails the cast with a ClassCastException.
     */
    public JsonObject getServiceMap() {
        JsonObject serviceList = null;

        String serviceListStr = mSharedPrefs.getString(service_map_key, "");

        if (serviceListStr != null && serviceListStr.isEmpty() == false) {
            serviceList = (JsonObject) new JsonParser().parse(serviceListStr);
        }

        return serviceList;
    }

    /**
     * Unlike the list setters, an empty object is stored as the text {} and reads back as an empty
     * JsonObject, not null. A null argument throws on toString.
     */
    public void setServiceMap(JsonObject serviceMap) {
        mEditor.putString(service_map_key, serviceMap.toString());
        mEditor.commit();
    }

    /**
     * Same read path as getServiceMap: null when unset, and an exception when the stored text is
     * not a JSON object.
     */
    public JsonObject getUseridSuffixMap() {
        JsonObject useridSuffix = null;

        String useridSuffixStr = mSharedPrefs.getString(userid_suffix_map_key, "");

        if (useridSuffixStr != null && useridSuffixStr.isEmpty() == false) {
            useridSuffix = (JsonObject) new JsonParser().parse(useridSuffixStr);
        }

        return useridSuffix;
    }

    public void setUseridSuffixMap(JsonObject useridSuffixMap) {
        mEditor.putString(userid_suffix_map_key, useridSuffixMap.toString());
        mEditor.commit();
    }


    public boolean getAppAllowIsInclude() {
        return mSharedPrefs.getBoolean(app_allow_include_key, false);
    }

    public void setAppAllowIsInclude(boolean type) {
        mEditor.putBoolean(app_allow_include_key, type);
        mEditor.commit();

    }


    /**
     * getString is used here, so a JSONException from the constructor or from any element ends the
     * loop and the list keeps only the elements added before it.
     */
    public ArrayList<String> getAppAllowList() {
        ArrayList<String> appList = new ArrayList<String>();
        String appListStr = mSharedPrefs.getString(app_allow_list_key, null);


        if (appListStr != null && appListStr.isEmpty() == false) {
            try {
                JSONArray jaAppList = new JSONArray(appListStr);
                for (int i = 0; i < jaAppList.length(); i++) {

                    appList.add(jaAppList.getString(i));

                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }




        return appList;
    }

    /**
     * Stores the packages as a JSON array, or removes the key when the list is empty, so
     * getAppAllowList then returns an empty list.
     */
    public void setAppAllowList(ArrayList<String> appAllowList) {
        JSONArray jsonArray = new JSONArray();

        for (String appPackage : appAllowList) {
            jsonArray.put(appPackage);
        }

        if (jsonArray.length() > 0){
            mEditor.putString(app_allow_list_key, jsonArray.toString());
        } else {
            mEditor.putString(app_allow_list_key, null);
        }

        mEditor.commit();
    }

    public boolean getDnsCustom() {
        return mSharedPrefs.getBoolean(dns_custom_key, false);
    }

    public void setDnsCustom(boolean type) {
        mEditor.putBoolean(dns_custom_key, type);
        mEditor.commit();
    }

    /**
     * Returns the built-in address literal when no custom DNS address has been saved.
     */
    public String getCustomDnsIP() {
        return mSharedPrefs.getString(dns_custom_ip_key, "168.126.63.1");
    }

    public void setCustomDnsIP(String customDnsIP) {
        mEditor.putString(dns_custom_ip_key, customDnsIP);
        mEditor.commit();
    }

    /**
     * Same parsing rules as getAppAllowList; any failure yields the elements read before it, often
     * none.
     */
    public ArrayList<String> getMainNavHelpCommentDisableList() {
        ArrayList<String> disableList = new ArrayList<String>();
        String disableListStr = mSharedPrefs.getString(main_nav_help_comment_disable_list, null);


        if (disableListStr != null && disableListStr.isEmpty() == false) {
            try {
                JSONArray jaDisableList = new JSONArray(disableListStr);
                for (int i = 0; i < jaDisableList.length(); i++) {

                    disableList.add(jaDisableList.getString(i));

                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }




        return disableList;
    }

    /**
     * Appends a single entry instead of replacing the list. It reads the stored list, adds the
     * argument if absent and writes the whole array back. E.g. with ["a"] stored, passing "b"
     * stores ["a","b"], while passing "a" again writes nothing.
     */
    public void setMainNavHelpCommentDisableList(String disableComment) {
        ArrayList<String> disableList = getMainNavHelpCommentDisableList();

        // getMainNavHelpCommentDisableList always returns a list, so only the contains test
        // decides whether a write happens, and the stored list never holds duplicates.
        if (disableList != null && disableList.contains(disableComment) == false) {
            disableList.add(disableComment);
            JSONArray jsonArray = new JSONArray();

            for (String item : disableList) {
                jsonArray.put(item);
            }

            mEditor.putString(main_nav_help_comment_disable_list, jsonArray.toString());
            mEditor.commit();
        }





    }


    public String getAccessToken() {
        return mSharedPrefs.getString(access_token_key, "");
    }

    /**
     * Removing the key makes getAccessToken return the empty string default.
     */
    public void removeAccessToken() {
        mEditor.remove(access_token_key);
        mEditor.commit();
    }

    public void setAccessToken(String accessToken) {
        mEditor.putString(access_token_key, accessToken);
        mEditor.commit();
    }

    public String getRefreshToken() {
        return mSharedPrefs.getString(refresh_token_key, "");
    }

    /**
     * After removal getRefreshToken returns the empty string default.
     */
    public void removeRefreshToken() {
        mEditor.remove(refresh_token_key);
        mEditor.commit();
    }

    public void setRefreshToken(String refreshToken) {
        mEditor.putString(refresh_token_key, refreshToken);
        mEditor.commit();
    }

    public String getGuid() {
        return mSharedPrefs.getString(guid_key, "");
    }

    public void setGuid(String guid) {
        mEditor.putString(guid_key, guid);
        mEditor.commit();
    }

    /**
     * Defaults to false when never set.
     */
    public boolean getMultiUse() {
        return mSharedPrefs.getBoolean(multi_use_key, false);
    }

    public void setMultiUse(boolean multiUse) {
        mEditor.putBoolean(multi_use_key, multiUse);
        mEditor.commit();
    }

    /**
     * Returns the empty string when no coupon has been saved.
     */
    public String getEventCoupon() {
        return mSharedPrefs.getString(event_coupon_key, "");
    }

    public void setEventCoupon(String coupon) {
        mEditor.putString(event_coupon_key, coupon);
        mEditor.commit();
    }




}
