// Stand-in for the IntelliJ Platform's WriteAction: runs the block at once (there is no write lock here).
package com.intellij.openapi.application;

import com.intellij.util.ThrowableRunnable;

public final class WriteAction {
    public static <E extends Throwable> void run(ThrowableRunnable<E> action) throws E {
        action.run();
    }
}
