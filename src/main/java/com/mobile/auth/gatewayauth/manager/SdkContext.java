package com.mobile.auth.gatewayauth.manager;

import com.mobile.auth.data.DataStore;

/**
 * What the caller hands the library about itself: the DataStore it created.
 */
public class SdkContext {

    private final DataStore dataStore;

    public SdkContext(DataStore dataStore) {
        this.dataStore = dataStore;
    }

    public DataStore getDataStore() {
        return dataStore;
    }
}
