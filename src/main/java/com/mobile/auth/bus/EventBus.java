package com.mobile.auth.bus;

import com.mobile.auth.task.RequestTask;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs posted tasks one after another on its own background thread, where their subscribers'
 * events are delivered too.
 */
public class EventBus {

    private static final EventBus INSTANCE = new EventBus();

    private final ExecutorService executor = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "EventBus");
        thread.setDaemon(true);
        return thread;
    });

    public static EventBus getInstance() {
        return INSTANCE;
    }

    public void post(RequestTask task) {
        long postedAt = System.currentTimeMillis();
        executor.execute(() -> {
            Event event = task.run();
            if (event != null) {
                task.getSubscriber().deliver(event, postedAt);
            }
        });
    }
}
