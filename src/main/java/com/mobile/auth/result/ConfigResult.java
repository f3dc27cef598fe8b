package com.mobile.auth.result;

import com.mobile.auth.bus.Event;
import com.mobile.auth.gatewayauth.model.ConfigRule;

/**
 * The outcome of a ConfigRequest: the fetched rule, or null when the request failed.
 */
public class ConfigResult extends Event {

    private final ConfigRule configRule;

    public ConfigResult(ConfigRule configRule) {
        this.configRule = configRule;
    }

    public ConfigRule getConfigRule() {
        return configRule;
    }
}
