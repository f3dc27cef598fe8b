package com.mobile.auth.task;

import com.mobile.auth.bus.Event;
import com.mobile.auth.bus.Subscriber;
import com.mobile.auth.request.ConfigRequest;

/**
 * A request posted to the EventBus with the subscriber that receives its result. The timeout is
 * the request's connect and read timeout in milliseconds.
 */
public class RequestTask {

    private final Subscriber subscriber;
    private final ConfigRequest request;
    private final int timeout;
    private final Class<? extends Event> eventClass;

    public RequestTask(Subscriber subscriber, ConfigRequest request, int timeout, Class<? extends Event> eventClass) {
        this.subscriber = subscriber;
        this.request = request;
        this.timeout = timeout;
        this.eventClass = eventClass;
    }

    public Subscriber getSubscriber() {
        return subscriber;
    }

    /**
     * Runs the request and gives its event when it is of the registered class, else null.
     */
    public Event run() {
        Event event = request.execute(timeout);
        return eventClass.isInstance(event) ? event : null;
    }
}
