package com.mobile.auth.gatewayauth;

import android.util.Log;

public class ExceptionHandler {

    private static final String TAG = "ExceptionHandler";

    /**
     * Logs the throwable. Callers use this inside their own catch blocks, so it never throws.
     */
    public static void handle(Throwable e) {
        try {
            Log.e(TAG, "Caught throwable", e);
        } catch (Throwable ignored) {
        }
    }
}
