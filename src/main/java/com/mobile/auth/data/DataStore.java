package com.mobile.auth.data;

import com.mobile.auth.gatewayauth.model.ConfigRule;

/**
 * Holds the config server's URL that its creator gives and the current config rule.
 */
public class DataStore {

    private final String configUrl;
    private volatile ConfigRule configRule;

    public DataStore(String configUrl) {
        this.configUrl = configUrl;
    }

    public String getConfigUrl() {
        return configUrl;
    }

    public ConfigRule getConfigRule() {
        return configRule;
    }

    public void updateConfigRule(ConfigRule configRule) {
        this.configRule = configRule;
    }
}
