package com.mobile.auth.gatewayauth.manager;

/**
 * The carrier SDK information that the caller hands in; the limit rule code passes it on and calls
 * no member of it.
 */
public class VendorSdkInfoManager {
}
