package com.mobile.auth.thread;

public enum ThreadMode {
    /** The subscriber's onEvent runs on the EventBus's own background thread. */
    THREAD
}
