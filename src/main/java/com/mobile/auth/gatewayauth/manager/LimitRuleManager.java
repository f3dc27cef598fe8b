/*
 * Decides, from a server-supplied ConfigRule, whether SDK features are demoted and whether
 * per-feature request counts have reached their limits. The rule is loaded from LocalCache at
 * construction. fetchConfig replaces it when the server returns a different one, then copies it
 * into the DataStore and LocalCache. Each limited feature has a check method and a record method;
 * both pass LocalCache a window of limit_time_hour hours in milliseconds. isLimitExceeded and
 * recordLimit route integer type codes 1 to 7 to those pairs. Every method catches Throwable,
 * hands it to ExceptionHandler and falls back to false, null or no action.
 */
package com.mobile.auth.gatewayauth.manager;

import android.content.Context;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.mobile.auth.gatewayauth.model.ConfigRule;

public class LimitRuleManager {

    /**
     * The current rule, or null when nothing was cached and nothing fetched yet. It is volatile
     * because fetchConfig's subscriber can replace the reference on a different thread from the
     * callers that read it.
     */
    private volatile ConfigRule configRule;
    private VendorSdkInfoManager vendorInfoManager;
    private com.mobile.auth.data.DataStore dataStore;
    private Context appContext;

    public LimitRuleManager(Context context, VendorSdkInfoManager vendorSdkInfoManager, SdkContext sdkContext) {
        try {
            // Keeps the application context rather than the one passed in, so this long-lived
            // manager does not hold a shorter-lived context such as an Activity.
            appContext = context.getApplicationContext();
            // Leaves configRule null when nothing is cached. Every public check then gets false
            // through hasConfig until fetchConfig succeeds.
            configRule = com.mobile.auth.gatewayauth.network.LocalCache.loadConfigRule(appContext);
            vendorInfoManager = vendorSdkInfoManager;
            dataStore = sdkContext.getDataStore();

        } catch (Throwable e) {
            // A failure leaves the remaining fields unassigned. For example, a null context fails
            // on the first line, so appContext, configRule, vendorInfoManager and dataStore all
            // stay null.
            com.mobile.auth.gatewayauth.ExceptionHandler.handle(e);
        }
    }


    /**
     * A feature counts as limited only when is_limited parses as true and the window is positive.
     * Boolean.parseBoolean accepts only "true" in any letter case and gives false for null. A rule
     * without a login_page section throws here, and the catch turns that into false.
     */
    private boolean isLoginPageLimited() {
        try {
            return Boolean.parseBoolean(configRule.getLogin_page().getIs_limited()) && configRule.getLogin_page().getLimit_time_hour() > 0;
        } catch (Throwable e) {
            com.mobile.auth.gatewayauth.ExceptionHandler.handle(e);
        }
        return false;
    }

    /**
     * Same test on the login_phone section. A limit_time_hour of 0 disables the limit even when
     * is_limited is "true".
     */
    private boolean isLoginPhoneLimited() {
        try {
            return Boolean.parseBoolean(configRule.getLogin_phone().getIs_limited()) && configRule.getLogin_phone().getLimit_time_hour() > 0;
        } catch (Throwable e) {
            com.mobile.auth.gatewayauth.ExceptionHandler.handle(e);
        }
        return false;
    }

    /**
     * Same test on the get_config section, which also decides whether isBlocked can refuse
     * fetchConfig.
     */
    private boolean isGetConfigLimited() {
        try {
            return Boolean.parseBoolean(configRule.getGet_config().getIs_limited()) && configRule.getGet_config().getLimit_time_hour() > 0;
        } catch (Throwable e) {
            com.mobile.auth.gatewayauth.ExceptionHandler.handle(e);
        }
        return false;
    }

    /**
     * Callers put this first in their && chains, so the later operands are not evaluated while the
     * rule is null.
     */
    private boolean hasConfig() {
        try {
            return configRule != null;
        } catch (Throwable e) {
            com.mobile.auth.gatewayauth.ExceptionHandler.handle(e);
        }
        return false;
    }

    /**
     * Same test on the auth_token section.
     */
    private boolean isAuthTokenLimited() {
        try {
            return Boolean.parseBoolean(configRule.getAuth_token().getIs_limited()) && configRule.getAuth_token().getLimit_time_hour() > 0;
        } catch (Throwable e) {
            com.mobile.auth.gatewayauth.ExceptionHandler.handle(e);
        }
        return false;
    }

    /**
     * Same test on the login_token section.
     */
    private boolean isLoginTokenLimited() {
        try {
            return Boolean.parseBoolean(configRule.getLogin_token().getIs_limited()) && configRule.getLogin_token().getLimit_time_hour() > 0;
        } catch (Throwable e) {
            com.mobile.auth.gatewayauth.ExceptionHandler.handle(e);
        }
        return false;
    }

    /**
     * Same test on the sls section.
     */
    private boolean isSlsLimited() {
        try {
            return Boolean.parseBoolean(configRule.getSls().getIs_limited()) && configRule.getSls().getLimit_time_hour() > 0;
        } catch (Throwable e) {
            com.mobile.auth.gatewayauth.ExceptionHandler.handle(e);
        }
        return false;
    }

    /**
     * Same test on the get_vendor_list section.
     */
    private boolean isVendorListLimited() {
        try {
            return Boolean.parseBoolean(configRule.getGet_vendor_list().getIs_limited()) && configRule.getGet_vendor_list().getLimit_time_hour() > 0;
        } catch (Throwable e) {
            com.mobile.auth.gatewayauth.ExceptionHandler.handle(e);
        }
        return false;
    }

    /**
     * Requests a new rule asynchronously. When isBlocked is true the only result is onError(null).
     * onSuccess fires only when a non-null rule that differs from the current one arrives;
     * otherwise the callback hears nothing.
     */
    public void fetchConfig(final RequestCallback<ConfigRule, Void> callback) {
        try {
            if (isBlocked()) {
                // The error argument is null, so callback implementations must not dereference it.
                callback.onError(null);
                return;
            }
            // Usage is recorded before the request is sent, using the current rule's get_config
            // window. Each attempt therefore counts toward the limit whether or not a response
            // ever arrives.
            recordGetConfigUsage();
            com.mobile.auth.request.ConfigRequest configRequest = new com.mobile.auth.request.ConfigRequest(appContext, vendorInfoManager, dataStore);
            // Subscriber for the response event, built before the task because the task carries
            // it. ThreadMode.THREAD and the 2 * 1000 argument are passed as given.
            com.mobile.auth.bus.Subscriber subscriber = new com.mobile.auth.bus.Subscriber(com.mobile.auth.thread.ThreadMode.THREAD, 2 * 1000) {
                protected void onConfigResult(final com.mobile.auth.result.ConfigResult result) {
                    try {
                        // A result without a rule is dropped, and callback is not invoked for it.
                        if (result.getConfigRule() != null) {
                            ConfigRule configRule = result.getConfigRule();
                            // Only store and report the rule when it differs from the current one
                            if (LimitRuleManager.this.configRule == null ||
                                    !LimitRuleManager.this.configRule.toString().equals(configRule.toString())) {
                                // The field is assigned before the DataStore and cache are
                                // written, so any check made after this line already uses the new
                                // rule.
                                LimitRuleManager.this.configRule = configRule;
                                dataStore.updateConfigRule(LimitRuleManager.this.configRule);
                                // Removes the stored copy before writing the fastjson
                                // serialization of the new rule, so the cache holds only this
                                // rule.
                                com.mobile.auth.gatewayauth.network.LocalCache.clearConfigRule(appContext);
                                com.mobile.auth.gatewayauth.network.LocalCache.saveConfigRule(appContext, JSON.toJSONString(LimitRuleManager.this.configRule));
                                // Receives the same instance that the field now holds.
                                callback.onSuccess(LimitRuleManager.this.configRule);
                            }
                        }
                    } catch (Throwable e) {
                        com.mobile.auth.gatewayauth.ExceptionHandler.handle(e);
                    }
                }

                @Override
                protected void onEvent(com.mobile.auth.bus.Event event) {
                    try {
                        // The cast is unchecked. Any other event type throws ClassCastException,
                        // which is caught here and dropped.
                        onConfigResult((com.mobile.auth.result.ConfigResult) event);
                    } catch (Throwable e) {
                        com.mobile.auth.gatewayauth.ExceptionHandler.handle(e);
                    }
                }
            };
            // Pairs the request with its subscriber and the expected ConfigResult type, passing
            // the 5 * 1000 argument as given. Posting it to the shared EventBus hands off the
            // work, and fetchConfig returns without waiting for a result.
            com.mobile.auth.task.RequestTask task = new com.mobile.auth.task.RequestTask(subscriber, configRequest, 5 * 1000, com.mobile.auth.result.ConfigResult.class);
            com.mobile.auth.bus.EventBus.getInstance().post(task);
        } catch (Throwable e) {
            com.mobile.auth.gatewayauth.ExceptionHandler.handle(e);
        }
    }

    /**
     * Global switch: when it is set, isAuthDemoted, isLoginDemoted and isCrashDemoted all return
     * true as well. is_demoted must parse as "true", ignoring case.
     */
    public boolean isDemoted() {
        try {
            return hasConfig() && Boolean.parseBoolean(configRule.getIs_demoted());
        } catch (Throwable e) {
            com.mobile.auth.gatewayauth.ExceptionHandler.handle(e);
        }
        return false;
    }

    /**
     * Type codes: 1 sls, 2 get_vendor_list, 3 get_config, 4 auth_token, 5 login_token, 6
     * login_phone, 7 login_page; any other code gives false. For example, isLimitExceeded(4)
     * returns isAuthTokenLimitExceeded().
     */
    public boolean isLimitExceeded(int type) {
        switch (type) {
            case 1:
                try {
                    return isSlsLimitExceeded();
                } catch (Throwable e) {
                    com.mobile.auth.gatewayauth.ExceptionHandler.handle(e);
                }
                // Reached only when the call threw; the break leads to the final false.
                break;
            case 2:
                try {
                    return isVendorListLimitExceeded();
                } catch (Throwable e) {
                    com.mobile.auth.gatewayauth.ExceptionHandler.handle(e);
                }
                break;
            case 3:
                try {
                    return isGetConfigLimitExceeded();
                } catch (Throwable e) {
                    com.mobile.auth.gatewayauth.ExceptionHandler.handle(e);
                }
                break;
            case 4:
                try {
                    return isAuthTokenLimitExceeded();
                } catch (Throwable e) {
                    com.mobile.auth.gatewayauth.ExceptionHandler.handle(e);
                }
                break;
            case 5:
                try {
                    return isLoginTokenLimitExceeded();
                } catch (Throwable e) {
                    com.mobile.auth.gatewayauth.ExceptionHandler.handle(e);
                }
                break;
            case 6:
                try {
                    return isLoginPhoneLimitExceeded();
                } catch (Throwable e) {
                    com.mobile.auth.gatewayauth.ExceptionHandler.handle(e);
                }
                break;
            case 7:
                try {
                    return isLoginPageLimitExceeded();
                } catch (Throwable e) {
                    com.mobile.auth.gatewayauth.ExceptionHandler.handle(e);
                }
                break;
            default:
                return false;
        }
        return false;
    }

    /**
     * Uses the same type codes as isLimitExceeded, so a check and a record with the same code read
     * and increment the same LocalCache counter.
     */
    public void recordLimit(int type) {
        switch (type) {
            case 1:
                try {
                    recordSlsUsage();
                } catch (Throwable e) {
                    com.mobile.auth.gatewayauth.ExceptionHandler.handle(e);
                }
                break;
            case 2:
                try {
                    recordVendorListUsage();
                } catch (Throwable e) {
                    com.mobile.auth.gatewayauth.ExceptionHandler.handle(e);
                }
                break;
            case 3:
                try {
                    recordGetConfigUsage();
                } catch (Throwable e) {
                    com.mobile.auth.gatewayauth.ExceptionHandler.handle(e);
                }
                break;
            case 4:
                try {
                    recordAuthTokenUsage();
                } catch (Throwable e) {
                    com.mobile.auth.gatewayauth.ExceptionHandler.handle(e);
                }
                break;
            case 5:
                try {
                    recordLoginTokenUsage();
                } catch (Throwable e) {
                    com.mobile.auth.gatewayauth.ExceptionHandler.handle(e);
                }
                break;
            case 6:
                try {
                    recordLoginPhoneUsage();
                } catch (Throwable e) {
                    com.mobile.auth.gatewayauth.ExceptionHandler.handle(e);
                }
                break;
            case 7:
                try {
                    recordLoginPageUsage();
                } catch (Throwable e) {
                    com.mobile.auth.gatewayauth.ExceptionHandler.handle(e);
                }
                break;
            // Unknown type codes record nothing.
            default:
        }
    }

    /**
     * True when a rule exists and either the global is_demoted flag or is_auth_demoted parses as
     * true.
     */
    public boolean isAuthDemoted() {
        try {
            return hasConfig() && (isDemoted() || Boolean.parseBoolean(configRule.getIs_auth_demoted()));
        } catch (Throwable e) {
            com.mobile.auth.gatewayauth.ExceptionHandler.handle(e);
        }
        return false;
    }

    /**
     * Same pattern with is_login_demoted, again overridden by is_demoted.
     */
    public boolean isLoginDemoted() {
        try {
            return hasConfig() && (isDemoted() || Boolean.parseBoolean(configRule.getIs_login_demoted()));
        } catch (Throwable e) {
            com.mobile.auth.gatewayauth.ExceptionHandler.handle(e);
        }
        return false;
    }

    /**
     * Same pattern with is_crash_demoted, again overridden by is_demoted.
     */
    public boolean isCrashDemoted() {
        try {
            return hasConfig() && (isDemoted() || Boolean.parseBoolean(configRule.getIs_crash_demoted()));
        } catch (Throwable e) {
            com.mobile.auth.gatewayauth.ExceptionHandler.handle(e);
        }
        return false;
    }

    /**
     * Compares the LocalCache auth-token count for a window of limit_time_hour in milliseconds
     * against limit_count. With limit_count 3 and a 24-hour window, counts 0 to 2 give false and a
     * count of 3 gives true, because the test is >=.
     */
    public boolean isAuthTokenLimitExceeded() {
        try {
            return hasConfig() && isAuthTokenLimited() && com.mobile.auth.gatewayauth.network.LocalCache.getAuthTokenCount(appContext, com.mobile.auth.gatewayauth.utils.TimeUtils.hoursToMillis(configRule.getAuth_token().getLimit_time_hour())) >= configRule.getAuth_token().getLimit_count();
        } catch (Throwable e) {
            com.mobile.auth.gatewayauth.ExceptionHandler.handle(e);
        }
        return false;
    }

    /**
     * Increments only while the feature is limited, so nothing accumulates while is_limited is
     * false or the window is 0. It passes the same window length that the matching check uses.
     */
    public void recordAuthTokenUsage() {
        try {
            if (hasConfig() && isAuthTokenLimited()) {
                com.mobile.auth.gatewayauth.network.LocalCache.increaseAuthTokenCount(appContext, com.mobile.auth.gatewayauth.utils.TimeUtils.hoursToMillis(configRule.getAuth_token().getLimit_time_hour()));
            }
        } catch (Throwable e) {
            com.mobile.auth.gatewayauth.ExceptionHandler.handle(e);
        }
    }

    /**
     * Same count-versus-limit_count comparison on the login_token section and its own LocalCache
     * counter.
     */
    public boolean isLoginTokenLimitExceeded() {
        try {
            return hasConfig() && isLoginTokenLimited() && com.mobile.auth.gatewayauth.network.LocalCache.getLoginTokenCount(appContext, com.mobile.auth.gatewayauth.utils.TimeUtils.hoursToMillis(configRule.getLogin_token().getLimit_time_hour())) >= configRule.getLogin_token().getLimit_count();
        } catch (Throwable e) {
            com.mobile.auth.gatewayauth.ExceptionHandler.handle(e);
        }
        return false;
    }

    /**
     * Increments the login_token counter only while that section is limited.
     */
    public void recordLoginTokenUsage() {
        try {
            if (hasConfig() && isLoginTokenLimited()) {
                com.mobile.auth.gatewayauth.network.LocalCache.increaseLoginTokenCount(appContext, com.mobile.auth.gatewayauth.utils.TimeUtils.hoursToMillis(configRule.getLogin_token().getLimit_time_hour()));
            }
        } catch (Throwable e) {
            com.mobile.auth.gatewayauth.ExceptionHandler.handle(e);
        }
    }

    /**
     * Same comparison on the sls section; type code 1 in isLimitExceeded lands here.
     */
    public boolean isSlsLimitExceeded() {
        try {
            return hasConfig() && isSlsLimited() && com.mobile.auth.gatewayauth.network.LocalCache.getSlsCount(appContext, com.mobile.auth.gatewayauth.utils.TimeUtils.hoursToMillis(configRule.getSls().getLimit_time_hour())) >= configRule.getSls().getLimit_count();
        } catch (Throwable e) {
            com.mobile.auth.gatewayauth.ExceptionHandler.handle(e);
        }
        return false;
    }

    /**
     * Increments the sls counter only while that section is limited.
     */
    public void recordSlsUsage() {
        try {
            if (hasConfig() && isSlsLimited()) {
                com.mobile.auth.gatewayauth.network.LocalCache.increaseSlsCount(appContext, com.mobile.auth.gatewayauth.utils.TimeUtils.hoursToMillis(configRule.getSls().getLimit_time_hour()));
            }
        } catch (Throwable e) {
            com.mobile.auth.gatewayauth.ExceptionHandler.handle(e);
        }
    }

    /**
     * Same comparison on the get_vendor_list section, reached through type code 2.
     */
    public boolean isVendorListLimitExceeded() {
        try {
            return hasConfig() && isVendorListLimited() && com.mobile.auth.gatewayauth.network.LocalCache.getVendorListCount(appContext, com.mobile.auth.gatewayauth.utils.TimeUtils.hoursToMillis(configRule.getGet_vendor_list().getLimit_time_hour())) >= configRule.getGet_vendor_list().getLimit_count();
        } catch (Throwable e) {
            com.mobile.auth.gatewayauth.ExceptionHandler.handle(e);
        }
        return false;
    }

    /**
     * Increments the vendor-list counter only while that section is limited.
     */
    public void recordVendorListUsage() {
        try {
            if (hasConfig() && isVendorListLimited()) {
                com.mobile.auth.gatewayauth.network.LocalCache.increaseVendorListCount(appContext, com.mobile.auth.gatewayauth.utils.TimeUtils.hoursToMillis(configRule.getGet_vendor_list().getLimit_time_hour()));
            }
        } catch (Throwable e) {
            com.mobile.auth.gatewayauth.ExceptionHandler.handle(e);
        }
    }

    /**
     * Same comparison on the login_page section, reached through type code 7.
     */
    public boolean isLoginPageLimitExceeded() {
        try {
            return hasConfig() && isLoginPageLimited() && com.mobile.auth.gatewayauth.network.LocalCache.getLoginPageCount(appContext, com.mobile.auth.gatewayauth.utils.TimeUtils.hoursToMillis(configRule.getLogin_page().getLimit_time_hour())) >= configRule.getLogin_page().getLimit_count();
        } catch (Throwable e) {
            com.mobile.auth.gatewayauth.ExceptionHandler.handle(e);
        }
        return false;
    }

    /**
     * Increments the login_page counter only while that section is limited.
     */
    public void recordLoginPageUsage() {
        try {
            if (hasConfig() && isLoginPageLimited()) {
                com.mobile.auth.gatewayauth.network.LocalCache.increaseLoginPageCount(appContext, com.mobile.auth.gatewayauth.utils.TimeUtils.hoursToMillis(configRule.getLogin_page().getLimit_time_hour()));
            }
        } catch (Throwable e) {
            com.mobile.auth.gatewayauth.ExceptionHandler.handle(e);
        }
    }

    /**
     * Same comparison on the login_phone section, reached through type code 6.
     */
    public boolean isLoginPhoneLimitExceeded() {
        try {
            return hasConfig() && isLoginPhoneLimited() && com.mobile.auth.gatewayauth.network.LocalCache.getLoginPhoneCount(appContext, com.mobile.auth.gatewayauth.utils.TimeUtils.hoursToMillis(configRule.getLogin_phone().getLimit_time_hour())) >= configRule.getLogin_phone().getLimit_count();
        } catch (Throwable e) {
            com.mobile.auth.gatewayauth.ExceptionHandler.handle(e);
        }
        return false;
    }

    /**
     * Increments the login_phone counter only while that section is limited.
     */
    public void recordLoginPhoneUsage() {
        try {
            if (hasConfig() && isLoginPhoneLimited()) {
                com.mobile.auth.gatewayauth.network.LocalCache.increaseLoginPhoneCount(appContext, com.mobile.auth.gatewayauth.utils.TimeUtils.hoursToMillis(configRule.getLogin_phone().getLimit_time_hour()));
            }
        } catch (Throwable e) {
            com.mobile.auth.gatewayauth.ExceptionHandler.handle(e);
        }
    }

    /**
     * Same comparison on the get_config section. isBlocked calls it, so it is what throttles
     * fetchConfig.
     */
    public boolean isGetConfigLimitExceeded() {
        try {
            return hasConfig() && isGetConfigLimited() && com.mobile.auth.gatewayauth.network.LocalCache.getGetConfigCount(appContext, com.mobile.auth.gatewayauth.utils.TimeUtils.hoursToMillis(configRule.getGet_config().getLimit_time_hour())) >= configRule.getGet_config().getLimit_count();
        } catch (Throwable e) {
            com.mobile.auth.gatewayauth.ExceptionHandler.handle(e);
        }
        return false;
    }

    /**
     * fetchConfig calls this directly right after isBlocked passes, and recordLimit(3) reaches it
     * as well.
     */
    public void recordGetConfigUsage() {
        try {
            if (hasConfig() && isGetConfigLimited()) {
                com.mobile.auth.gatewayauth.network.LocalCache.increaseGetConfigCount(appContext, com.mobile.auth.gatewayauth.utils.TimeUtils.hoursToMillis(configRule.getGet_config().getLimit_time_hour()));
            }
        } catch (Throwable e) {
            com.mobile.auth.gatewayauth.ExceptionHandler.handle(e);
        }
    }

    /**
     * Three separate reasons, checked in order: a stored block end time still valid by
     * TimeUtils.isNotExpired, a request-block flag in LocalCache, and an exceeded get_config
     * limit. The first two apply even when no rule is loaded.
     */
    public boolean isBlocked() {
        try {
            String blockEndTimeStr = com.mobile.auth.gatewayauth.network.LocalCache.getBlockTime(appContext);
            // An empty or null stored string skips the time check rather than being parsed.
            if (!TextUtils.isEmpty(blockEndTimeStr) && com.mobile.auth.gatewayauth.utils.TimeUtils.isNotExpired(blockEndTimeStr)) {
                return true;
            }
            if (com.mobile.auth.gatewayauth.network.LocalCache.isRequestBlocked(appContext)) {
                return true;
            }
            // Suppose LocalCache counts the calls recorded in the window and limit_count is 2. The
            // first call sees 0 and the second sees 1, so both pass and are recorded; the third
            // sees 2 and is blocked.
            if (isGetConfigLimitExceeded()) {
                return true;
            }
        } catch (Throwable e) {
            com.mobile.auth.gatewayauth.ExceptionHandler.handle(e);
        }
        return false;
    }

    public boolean hasUploadLog() {
        try {
            // Requires a non-empty level in upload_log. A section whose level is null or empty
            // counts as no upload log.
            return hasConfig() && configRule.getUpload_log() != null && !TextUtils.isEmpty(configRule.getUpload_log().getLevel());
        } catch (Throwable e) {
            com.mobile.auth.gatewayauth.ExceptionHandler.handle(e);
        }
        return false;
    }

    public ConfigRule.UploadLog getUploadLog() {
        try {
            // This is not guarded by hasConfig. With no rule the NullPointerException goes to the
            // handler and null is returned, so callers should test hasUploadLog first.
            return configRule.getUpload_log();
        } catch (Throwable e) {
            com.mobile.auth.gatewayauth.ExceptionHandler.handle(e);
        }
        return null;
    }
}
