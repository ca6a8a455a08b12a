// Stand-in for the IntelliJ Platform's AppExecutorUtil: the application's shared pool of background threads.
package com.intellij.util.concurrency;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class AppExecutorUtil {
    private static final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "pooled");
        t.setDaemon(true);
        return t;
    });

    public static ExecutorService getAppExecutorService() {
        return pool;
    }
}
