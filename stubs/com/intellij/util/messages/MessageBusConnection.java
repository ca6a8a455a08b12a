// Stand-in for the IntelliJ Platform's MessageBusConnection: subscribes handlers to topics until disconnected.
package com.intellij.util.messages;

import com.intellij.openapi.Disposable;

/**
 * Subscriptions sit in the bus's own list, each tagged with this connection so disconnect can
 * remove them.
 */
public class MessageBusConnection implements Disposable {
    private final MessageBus bus;

    MessageBusConnection(MessageBus bus) {
        this.bus = bus;
    }

    public <L> void subscribe(Topic<L> topic, L handler) {
        bus.subscribers.add(new MessageBus.Subscriber(this, topic.getListenerClass(), handler));
    }

    public void disconnect() {
        bus.subscribers.removeIf(s -> s.connection() == this);
    }

    @Override
    public void dispose() {
        disconnect();
    }
}
