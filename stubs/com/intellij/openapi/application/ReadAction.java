// Stand-in for the IntelliJ Platform's ReadAction: runs the block at once (there is no read lock here).
package com.intellij.openapi.application;

import com.intellij.openapi.util.ThrowableComputable;

import java.util.concurrent.Callable;

public final class ReadAction {
    public static <T, E extends Throwable> T compute(ThrowableComputable<T, E> action) throws E {
        return action.compute();
    }

    public static <T> NonBlockingReadAction<T> nonBlocking(Callable<T> task) {
        return new NonBlockingReadAction<>(task);
    }
}
