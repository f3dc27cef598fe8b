package com.mobile.auth.bus;

import com.mobile.auth.thread.ThreadMode;

/**
 * Receives the event of a posted task. The timeout is how long after the post the event is still
 * handed over; a later event is dropped.
 */
public abstract class Subscriber {

    private final long timeout;

    public Subscriber(ThreadMode threadMode, long timeout) {
        this.timeout = timeout;
    }

    void deliver(Event event, long postedAt) {
        if (System.currentTimeMillis() - postedAt <= timeout) {
            onEvent(event);
        }
    }

    protected abstract void onEvent(Event event);
}
