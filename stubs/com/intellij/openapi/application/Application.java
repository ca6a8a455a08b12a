// Stand-in for the IntelliJ Platform's Application: the event thread, the background pool, read/write actions and the application's services.
package com.intellij.openapi.application;

import com.intellij.openapi.components.ComponentManager;

import java.util.concurrent.Future;

public interface Application extends ComponentManager {
    void invokeLater(Runnable runnable);

    void invokeLaterOnWriteThread(Runnable runnable);

    Future<?> executeOnPooledThread(Runnable runnable);

    void runReadAction(Runnable runnable);

    void runWriteAction(Runnable runnable);
}
