/*
 * Robolectric tests that fix LimitRuleManager's observable behaviour through its public calls and
 * the shared preferences file. Most tests cache a rule with LocalCache.saveConfigRule before
 * building the manager, so the rule comes from the cache; the fetch test instead serves rules from
 * a local HttpServer. Some tests edit the preferences directly to move a window start or set the
 * block keys.
 */
package com.mobile.auth.gatewayauth.manager;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.mobile.auth.data.DataStore;
import com.mobile.auth.gatewayauth.model.ConfigRule;
import com.mobile.auth.gatewayauth.network.LocalCache;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class LimitRuleManagerTest {

    /**
     * A get_config section allowing two uses per one-hour window, shared by every rule the fetch
     * test serves.
     */
    private static final String GET_CONFIG_QUOTA_OF_TWO = "'get_config':{'is_limited':'true','limit_time_hour':1,'limit_count':2}";

    private final Context context = RuntimeEnvironment.getApplication();

    private static String json(String singleQuoted) {
        return singleQuoted.replace('\'', '"');
    }

    private LimitRuleManager newManager(DataStore dataStore) {
        return new LimitRuleManager(context, new VendorSdkInfoManager(), new SdkContext(dataStore));
    }

    private LimitRuleManager managerWithRule(String singleQuotedRule) {
        LocalCache.saveConfigRule(context, json(singleQuotedRule));
        // The URL is never contacted, since no test that uses this helper calls fetchConfig.
        return newManager(new DataStore("http://localhost/unused"));
    }

    private SharedPreferences preferences() {
        return context.getSharedPreferences("gateway_auth_cache", Context.MODE_PRIVATE);
    }

    /**
     * Success queues the rule; failure queues "error " + error, which for a Void error is "error
     * null", the text the fetch test matches.
     */
    private static RequestCallback<ConfigRule, Void> recordInto(final BlockingQueue<Object> results) {
        return new RequestCallback<ConfigRule, Void>() {
            @Override
            public void onSuccess(ConfigRule rule) {
                results.add(rule);
            }

            @Override
            public void onError(Void error) {
                results.add("error " + error);
            }
        };
    }

    @Test
    public void fetchConfigStoresAChangedRuleThatTheNextStartLoads() throws Exception {
        // Served in request order: the second body equals the first, making the second fetch the
        // unchanged case, and the third flips is_demoted.
        final List<String> served = Arrays.asList(json("{'is_demoted':'true'," + GET_CONFIG_QUOTA_OF_TWO + "}"),
                json("{'is_demoted':'true'," + GET_CONFIG_QUOTA_OF_TWO + "}"),
                json("{'is_demoted':'false'," + GET_CONFIG_QUOTA_OF_TWO + "}"));
        final AtomicInteger requests = new AtomicInteger();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = served.get(requests.getAndIncrement()).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            DataStore dataStore = new DataStore("http://127.0.0.1:" + server.getAddress().getPort() + "/rule.json");
            // Unparseable cached text makes loadConfigRule give null, so the manager starts
            // without a cached rule.
            LocalCache.saveConfigRule(context, "not a rule");
            LimitRuleManager manager = newManager(dataStore);
            BlockingQueue<Object> results = new LinkedBlockingQueue<>();

            manager.fetchConfig(recordInto(results));
            // The callback comes on the EventBus thread, so poll waits up to five seconds; a
            // timeout leaves null and the next line throws.
            ConfigRule fetched = (ConfigRule) results.poll(5, SECONDS);
            assertEquals("true", fetched.getIs_demoted());
            // The same instance must sit in the DataStore, and a fresh manager on that DataStore
            // must already report demotion.
            assertSame(fetched, dataStore.getConfigRule());
            assertTrue(newManager(dataStore).isDemoted());

            // The unchanged rule calls nothing, so the changed one is the next result. Both
            // attempts count against the get_config quota of two.
            manager.fetchConfig(recordInto(results));
            manager.fetchConfig(recordInto(results));
            assertEquals("false", ((ConfigRule) results.poll(5, SECONDS)).getIs_demoted());
            assertTrue(manager.isBlocked());

            manager.fetchConfig(recordInto(results));
            // poll without waiting: onError(null) must already have run when fetchConfig returns.
            assertEquals("error null", results.poll());
            // No late result may follow, and the server must have seen only the three earlier
            // requests.
            assertNull(results.poll(1, SECONDS));
            assertEquals(3, requests.get());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void demotionFollowsItsFlagOrTheGlobalSwitch() {
        LimitRuleManager noRule = newManager(new DataStore("http://localhost/unused"));
        // With no rule cached in this test, all four flags read false.
        assertFalse(noRule.isDemoted() || noRule.isAuthDemoted() || noRule.isLoginDemoted() || noRule.isCrashDemoted());

        // A true is_demoted overrides is_auth_demoted false, turning on all four.
        LimitRuleManager global = managerWithRule("{'is_demoted':'true','is_auth_demoted':'false'}");
        assertTrue(global.isDemoted() && global.isAuthDemoted() && global.isLoginDemoted() && global.isCrashDemoted());

        // Without the global switch each flag stands alone, and the expected true for 'TRUE' means
        // the check ignores case.
        LimitRuleManager flags = managerWithRule("{'is_auth_demoted':'true','is_login_demoted':'false','is_crash_demoted':'TRUE'}");
        assertFalse(flags.isDemoted());
        assertTrue(flags.isAuthDemoted());
        assertFalse(flags.isLoginDemoted());
        assertTrue(flags.isCrashDemoted());
    }

    @Test
    public void eachCodeCountsOnItsOwnSectionUntilItsLimitCount() {
        // Limit codes 1 to 7 map onto these sections in order, and each limit_count equals its
        // code, so code n should be exceeded right after its nth use.
        String[] sections = {"sls", "get_vendor_list", "get_config", "auth_token", "login_token", "login_phone", "login_page"};
        List<String> rule = new ArrayList<>();
        for (int type = 1; type <= 7; type++) {
            rule.add("'" + sections[type - 1] + "':{'is_limited':'true','limit_time_hour':1,'limit_count':" + type + "}");
        }
        LimitRuleManager manager = managerWithRule("{" + String.join(",", rule) + "}");
        for (int type = 1; type <= 7; type++) {
            for (int use = 1; use < type; use++) {
                manager.recordLimit(type);
            }
            // After n - 1 uses the section is under its limit; the next use reaches it, so
            // reaching limit_count counts as exceeded.
            assertFalse("type " + type, manager.isLimitExceeded(type));
            manager.recordLimit(type);
            assertTrue("type " + type, manager.isLimitExceeded(type));
        }
        // Code 8 names no section and must read as not exceeded.
        assertFalse(manager.isLimitExceeded(8));
    }

    @Test
    public void usesCountOnlyWhileLimitedAndInsideTheirWindow() {
        // A use recorded while is_limited is false must not count; otherwise the next manager,
        // whose limit is one, would start out exceeded.
        managerWithRule("{'sls':{'is_limited':'false','limit_time_hour':1,'limit_count':1}}").recordSlsUsage();
        LimitRuleManager manager = managerWithRule("{'sls':{'is_limited':'true','limit_time_hour':1,'limit_count':1}}");
        assertFalse(manager.isSlsLimitExceeded());

        manager.recordSlsUsage();
        assertTrue(manager.isSlsLimitExceeded());
        // Moving the start two hours back expires the one-hour window, so the count reads 0 and
        // the next use opens a new window.
        long twoHoursAgo = System.currentTimeMillis() - 2 * 60 * 60 * 1000;
        preferences().edit().putLong("sls_count_window_start", twoHoursAgo).commit();
        assertFalse(manager.isSlsLimitExceeded());
        manager.recordSlsUsage();
        assertTrue(manager.isSlsLimitExceeded());
    }

    @Test
    public void blockedByAnUnexpiredEndTimeOrTheRequestBlockedFlag() {
        LimitRuleManager manager = managerWithRule("{}");
        assertFalse(manager.isBlocked());
        // An end time one second past is expired; one a minute ahead blocks.
        preferences().edit().putString("block_time", String.valueOf(System.currentTimeMillis() - 1000)).commit();
        assertFalse(manager.isBlocked());
        preferences().edit().putString("block_time", String.valueOf(System.currentTimeMillis() + 60000)).commit();
        assertTrue(manager.isBlocked());
        // With the end time removed, the request_blocked flag alone must block.
        preferences().edit().remove("block_time").putBoolean("request_blocked", true).commit();
        assertTrue(manager.isBlocked());
    }

    @Test
    public void uploadLogNeedsANonEmptyLevel() {
        assertFalse(managerWithRule("{'upload_log':{'level':''}}").hasUploadLog());
        LimitRuleManager manager = managerWithRule("{'upload_log':{'level':'debug'}}");
        assertTrue(manager.hasUploadLog());
        assertEquals("debug", manager.getUploadLog().getLevel());
    }

    @Test
    public void carrierCodesGiveTenMinuteWindows() {
        // 600000 ms is ten minutes; an unknown code gives 0 and a null code gives -1.
        assertEquals(600000, CarrierTimeouts.getLimitWindowMillis("cm_zyhl"));
        assertEquals(600000, CarrierTimeouts.getLimitWindowMillis("ct_sjl"));
        assertEquals(600000, CarrierTimeouts.getLimitWindowMillis("cu_xw"));
        assertEquals(0, CarrierTimeouts.getLimitWindowMillis("unknown"));
        assertEquals(-1, CarrierTimeouts.getLimitWindowMillis(null));
    }
}
