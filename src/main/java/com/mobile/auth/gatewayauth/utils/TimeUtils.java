package com.mobile.auth.gatewayauth.utils;

public class TimeUtils {

    public static long hoursToMillis(int hours) {
        return hours * 60L * 60 * 1000;
    }

    /**
     * The end time is epoch milliseconds as text; it has not expired while it lies in the future.
     */
    public static boolean isNotExpired(String endTime) {
        return Long.parseLong(endTime) > System.currentTimeMillis();
    }
}
