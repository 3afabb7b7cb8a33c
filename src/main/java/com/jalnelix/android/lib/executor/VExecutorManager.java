package com.jalnelix.android.lib.executor;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The shared executors. io() runs blocking work, such as releasing a player, off the caller's
 * thread.
 */
public enum VExecutorManager {
    INSTANCE;

    private final ExecutorService io = Executors.newCachedThreadPool();

    public ExecutorService io() {
        return io;
    }
}
