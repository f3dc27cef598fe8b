/*
 * Performs one blocking HTTP GET to the DataStore's config URL on the calling thread and wraps the
 * body, parsed as a ConfigRule, in a ConfigResult.
 */
package com.mobile.auth.request;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.mobile.auth.data.DataStore;
import com.mobile.auth.gatewayauth.ExceptionHandler;
import com.mobile.auth.gatewayauth.manager.VendorSdkInfoManager;
import com.mobile.auth.gatewayauth.model.ConfigRule;
import com.mobile.auth.result.ConfigResult;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asks the config server at the DataStore's URL for the rule over HTTP GET and parses the body.
 */
public class ConfigRequest {

    private final DataStore dataStore;

    public ConfigRequest(Context context, VendorSdkInfoManager vendorSdkInfoManager, DataStore dataStore) {
        this.dataStore = dataStore;
    }

    /**
     * A failure goes to ExceptionHandler and gives a result with no rule.
     */
    public ConfigResult execute(int timeoutMillis) {
        HttpURLConnection connection = null;
        try {
            // openConnection sends nothing yet; the request goes out at getInputStream, and a null
            // or malformed URL throws into the catch.
            connection = (HttpURLConnection) new URL(dataStore.getConfigUrl()).openConnection();
            connection.setConnectTimeout(timeoutMillis);
            connection.setReadTimeout(timeoutMillis);
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            // A response status of 400 or more makes getInputStream throw, so error bodies are
            // never parsed.
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                for (int read; (read = in.read(buffer)) != -1; ) {
                    body.write(buffer, 0, read);
                }
            }
            // An empty body parses to null, giving the same null-rule result as a failure.
            return new ConfigResult(JSON.parseObject(body.toString("UTF-8"), ConfigRule.class));
        } catch (Throwable e) {
            ExceptionHandler.handle(e);
            return new ConfigResult(null);
        } finally {
            // Null when the URL or openConnection failed, so there is nothing to release.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
