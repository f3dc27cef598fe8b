package com.mobile.auth.gatewayauth.manager;

public class CarrierTimeouts {

    // Returns 0 for unknown vendor codes and -1 when the code cannot be read
    public static long getLimitWindowMillis(String carrier) {
        try {
            switch (carrier) {
                case "cm_zyhl":
                    return 10 * 60000;
                case "ct_sjl":
                    return 10 * 60000;
                case "cu_xw":
                    return 10 * 60000;
            }
            return 0;
        } catch (Throwable e) {
            com.mobile.auth.gatewayauth.ExceptionHandler.handle(e);
        }
        return -1;
    }
}
