package com.sensorsdata.sf.core.http.internal;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs the SDK's background tasks one at a time, in the order they were given, on one thread.
 */
public class Dispatcher {
    private static volatile Dispatcher dispatcher;
    /**
     * A single thread runs tasks one at a time, in the order given. A task enqueued after some
     * records therefore runs after they are written, and DiagnoseTests.drain relies on this.
     */
    private final ExecutorService executorService = Executors.newSingleThreadExecutor();

    public static Dispatcher getInstance() {
        if (dispatcher == null) {
            synchronized (Dispatcher.class) {
                if (dispatcher == null) {
                    dispatcher = new Dispatcher();
                }
            }
        }
        return dispatcher;
    }

    private Dispatcher() {
    }

    public void enqueue(Runnable runnable) {
        executorService.execute(runnable);
    }
}
