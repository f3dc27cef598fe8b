/*
 * Keeps the config rule text, the block state and seven usage counters in one private
 * SharedPreferences file. Each counter stores an int under its key and a long start time under key
 * + "_window_start". getCount reads the count as 0 once windowMillis has passed since that start,
 * and increaseCount stamps a fresh start whenever the count it read was 0. Writes use apply(),
 * which updates memory at once and writes to disk in the background. This class only reads the two
 * block keys.
 */
package com.mobile.auth.gatewayauth.network;

import android.content.Context;
import android.content.SharedPreferences;

import com.alibaba.fastjson.JSON;
import com.mobile.auth.gatewayauth.ExceptionHandler;
import com.mobile.auth.gatewayauth.model.ConfigRule;

/**
 * The rule cache, the windowed usage counters and the block state, in the app's SharedPreferences.
 * A count belongs to the window that its first use opened: once windowMillis has passed since that
 * use the count reads 0 and the next use opens a new window.
 */
public class LocalCache {

    /**
     * The tests open this same file name to set window starts and block keys directly.
     */
    private static final String PREFERENCES_NAME = "gateway_auth_cache";
    private static final String KEY_CONFIG_RULE = "config_rule";
    private static final String KEY_BLOCK_TIME = "block_time";
    private static final String KEY_REQUEST_BLOCKED = "request_blocked";
    private static final String WINDOW_START_SUFFIX = "_window_start";

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Gives null when no rule is stored or the stored one does not parse.
     */
    public static ConfigRule loadConfigRule(Context context) {
        try {
            // A missing key gives null text, which Gson parses to null; text that is not a rule
            // throws and ends in the catch, so both cases return null.
            return JSON.parseObject(getPreferences(context).getString(KEY_CONFIG_RULE, null), ConfigRule.class);
        } catch (Throwable e) {
            ExceptionHandler.handle(e);
        }
        return null;
    }

    public static void saveConfigRule(Context context, String configRuleJson) {
        // The text is stored unparsed, so a malformed string shows up only on the next
        // loadConfigRule.
        getPreferences(context).edit().putString(KEY_CONFIG_RULE, configRuleJson).apply();
    }

    public static void clearConfigRule(Context context) {
        getPreferences(context).edit().remove(KEY_CONFIG_RULE).apply();
    }

    public static String getBlockTime(Context context) {
        return getPreferences(context).getString(KEY_BLOCK_TIME, null);
    }

    public static boolean isRequestBlocked(Context context) {
        return getPreferences(context).getBoolean(KEY_REQUEST_BLOCKED, false);
    }

    private static int getCount(Context context, String key, long windowMillis) {
        SharedPreferences preferences = getPreferences(context);
        // With no stored start this is 0, so the elapsed time is the whole clock value and the
        // count reads 0.
        long windowStart = preferences.getLong(key + WINDOW_START_SUFFIX, 0);
        // The boundary counts as expired: with windowMillis 3600000, a read exactly one hour after
        // the start gives 0.
        return System.currentTimeMillis() - windowStart >= windowMillis ? 0 : preferences.getInt(key, 0);
    }

    private static void increaseCount(Context context, String key, long windowMillis) {
        // Reading through getCount makes an expired count restart at 1 instead of adding to the
        // stale value.
        int count = getCount(context, key, windowMillis);
        SharedPreferences.Editor editor = getPreferences(context).edit();
        // Only the first use stamps the start, so windows are fixed rather than sliding: with one
        // hour, uses at minute 0 and minute 50 both expire at minute 60.
        if (count == 0) {
            editor.putLong(key + WINDOW_START_SUFFIX, System.currentTimeMillis());
        }
        editor.putInt(key, count + 1).apply();
    }

    /**
     * Each get/increase pair fixes one key; the caller passes the window on every call, and the
     * same key read with different windows can give different counts.
     */
    public static int getSlsCount(Context context, long windowMillis) {
        return getCount(context, "sls_count", windowMillis);
    }

    public static void increaseSlsCount(Context context, long windowMillis) {
        increaseCount(context, "sls_count", windowMillis);
    }

    public static int getVendorListCount(Context context, long windowMillis) {
        return getCount(context, "vendor_list_count", windowMillis);
    }

    public static void increaseVendorListCount(Context context, long windowMillis) {
        increaseCount(context, "vendor_list_count", windowMillis);
    }

    public static int getGetConfigCount(Context context, long windowMillis) {
        return getCount(context, "get_config_count", windowMillis);
    }

    public static void increaseGetConfigCount(Context context, long windowMillis) {
        increaseCount(context, "get_config_count", windowMillis);
    }

    public static int getAuthTokenCount(Context context, long windowMillis) {
        return getCount(context, "auth_token_count", windowMillis);
    }

    public static void increaseAuthTokenCount(Context context, long windowMillis) {
        increaseCount(context, "auth_token_count", windowMillis);
    }

    public static int getLoginTokenCount(Context context, long windowMillis) {
        return getCount(context, "login_token_count", windowMillis);
    }

    public static void increaseLoginTokenCount(Context context, long windowMillis) {
        increaseCount(context, "login_token_count", windowMillis);
    }

    public static int getLoginPhoneCount(Context context, long windowMillis) {
        return getCount(context, "login_phone_count", windowMillis);
    }

    public static void increaseLoginPhoneCount(Context context, long windowMillis) {
        increaseCount(context, "login_phone_count", windowMillis);
    }

    public static int getLoginPageCount(Context context, long windowMillis) {
        return getCount(context, "login_page_count", windowMillis);
    }

    public static void increaseLoginPageCount(Context context, long windowMillis) {
        increaseCount(context, "login_page_count", windowMillis);
    }
}
