// Stand-in for the IntelliJ Platform's ThrowableRunnable: a block that may throw.
package com.intellij.util;

public interface ThrowableRunnable<E extends Throwable> {
    void run() throws E;
}
