// Stand-in for the IntelliJ Platform's ComponentManager: the Application or a Project, holding services and a message bus.
package com.intellij.openapi.components;

import com.intellij.openapi.Disposable;
import com.intellij.util.messages.MessageBus;

public interface ComponentManager extends Disposable {
    <T> T getService(Class<T> serviceClass);

    MessageBus getMessageBus();

    boolean isDisposed();
}
