// Stand-in for the IntelliJ Platform's NonBlockingReadAction: a read computation run now or on an executor.
package com.intellij.openapi.application;

import com.intellij.openapi.project.Project;

import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

public class NonBlockingReadAction<T> {
    private final Callable<T> task;

    NonBlockingReadAction(Callable<T> task) {
        this.task = task;
    }

    /**
     * The project is ignored and the stub never waits, unlike the platform, which runs the
     * computation only once indexing is over.
     */
    public NonBlockingReadAction<T> inSmartMode(Project project) {
        return this;
    }

    public T executeSynchronously() throws Exception {
        return task.call();
    }

    public CompletableFuture<T> submit(Executor executor) {
        CompletableFuture<T> result = new CompletableFuture<>();
        executor.execute(() -> {
            try {
                result.complete(task.call());
            } catch (Throwable t) {
                start.Host.INSTANCE.error("read action", t);
                result.completeExceptionally(t);
            }
        });
        return result;
    }
}
