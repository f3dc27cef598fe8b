/*
 * Runs the limit rule manager once against a real config server and prints what it reports rather
 * than asserting. It fetches, waits up to ten seconds for either callback, then prints the
 * demotion flags, records and checks each limit code 1 to 7, and prints the block state, the
 * upload log level and the window for three carrier codes.
 */
package com.mobile.auth.gatewayauth.manager;

import com.mobile.auth.data.DataStore;
import com.mobile.auth.gatewayauth.model.ConfigRule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The host's part, with Robolectric as the Android host: run as the README says, with -Dconfig.url
 * pointing at the config server.
 */
@RunWith(RobolectricTestRunner.class)
public class LimitRuleExample {

    @Test
    public void run() throws InterruptedException {
        // Without -Dconfig.url the URL is null, so ConfigRequest fails and the request yields a
        // null rule.
        DataStore dataStore = new DataStore(System.getProperty("config.url"));
        LimitRuleManager manager = new LimitRuleManager(RuntimeEnvironment.getApplication(), new VendorSdkInfoManager(), new SdkContext(dataStore));
        final CountDownLatch done = new CountDownLatch(1);
        manager.fetchConfig(new RequestCallback<ConfigRule, Void>() {
            @Override
            public void onSuccess(ConfigRule rule) {
                System.out.println("fetched rule: " + rule);
                done.countDown();
            }

            @Override
            public void onError(Void error) {
                System.out.println("blocked: no request sent");
                done.countDown();
            }
        });
        // Each callback counts the latch down once; a false return means neither ran within ten
        // seconds.
        if (!done.await(10, TimeUnit.SECONDS)) {
            System.out.println("no new rule (unchanged, empty or failed)");
        }
        System.out.println("demoted=" + manager.isDemoted() + " auth=" + manager.isAuthDemoted()
                + " login=" + manager.isLoginDemoted() + " crash=" + manager.isCrashDemoted());
        for (int type = 1; type <= 7; type++) {
            // Recording before checking means a section with limit_count 1 already reads as
            // exceeded.
            manager.recordLimit(type);
            System.out.println("type " + type + " limit exceeded: " + manager.isLimitExceeded(type));
        }
        System.out.println("blocked: " + manager.isBlocked());
        System.out.println("upload log level: " + (manager.hasUploadLog() ? manager.getUploadLog().getLevel() : "none"));
        for (String carrier : new String[]{"cm_zyhl", "ct_sjl", "cu_xw"}) {
            System.out.println(carrier + " window millis: " + CarrierTimeouts.getLimitWindowMillis(carrier));
        }
    }
}
