/*
 * Plain data holder that JSON.parseObject fills by matching each JSON key to the field of the same
 * name, so renaming a field stops that key from being read. Nothing here sets a field and the
 * getters only read. An absent key leaves a String or nested object null and an int 0.
 */
package com.mobile.auth.gatewayauth.model;

import com.alibaba.fastjson.JSON;

/**
 * The config rule as the config server sends it. Fields carry the JSON keys; the demotion flags
 * and is_limited are "true"/"false" strings.
 */
public class ConfigRule {

    /**
     * Flags stay strings, so a missing key reads null and any check on them must allow for null.
     */
    private String is_demoted;
    private String is_auth_demoted;
    private String is_login_demoted;
    private String is_crash_demoted;
    /**
     * Seven rate-limited sections; the tests map limit codes 1 to 7 onto them in this order.
     */
    private LimitRule sls;
    private LimitRule get_vendor_list;
    private LimitRule get_config;
    private LimitRule auth_token;
    private LimitRule login_token;
    private LimitRule login_phone;
    private LimitRule login_page;
    private UploadLog upload_log;

    public String getIs_demoted() {
        return is_demoted;
    }

    public String getIs_auth_demoted() {
        return is_auth_demoted;
    }

    public String getIs_login_demoted() {
        return is_login_demoted;
    }

    public String getIs_crash_demoted() {
        return is_crash_demoted;
    }

    public LimitRule getSls() {
        return sls;
    }

    public LimitRule getGet_vendor_list() {
        return get_vendor_list;
    }

    public LimitRule getGet_config() {
        return get_config;
    }

    public LimitRule getAuth_token() {
        return auth_token;
    }

    public LimitRule getLogin_token() {
        return login_token;
    }

    public LimitRule getLogin_phone() {
        return login_phone;
    }

    public LimitRule getLogin_page() {
        return login_page;
    }

    public UploadLog getUpload_log() {
        return upload_log;
    }

    /**
     * The rule as JSON; fetchConfig compares rules by it.
     */
    @Override
    public String toString() {
        // Gson omits null fields by default, so a missing key and a null value give the same text.
        return JSON.toJSONString(this);
    }

    /**
     * One rate-limited section: at most limit_count uses in a window of limit_time_hour.
     */
    public static class LimitRule {

        private String is_limited;
        /**
         * Whole hours, 0 when absent; TimeUtils.hoursToMillis(1) gives 3600000.
         */
        private int limit_time_hour;
        private int limit_count;

        public String getIs_limited() {
            return is_limited;
        }

        public int getLimit_time_hour() {
            return limit_time_hour;
        }

        public int getLimit_count() {
            return limit_count;
        }
    }

    /**
     * The tests expect an empty level to count as no upload log.
     */
    public static class UploadLog {

        private String level;

        public String getLevel() {
            return level;
        }
    }
}
