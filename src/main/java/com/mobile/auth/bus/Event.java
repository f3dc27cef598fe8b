package com.mobile.auth.bus;

/**
 * What a request hands its subscriber through the EventBus.
 */
public abstract class Event {
}
