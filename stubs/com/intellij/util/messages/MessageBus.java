// Stand-in for the IntelliJ Platform's MessageBus: a publisher calls every subscriber of the topic, here and on child buses.
package com.intellij.util.messages;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Subscribers match by listener class rather than by topic, so two topics sharing a listener
 * interface reach each other's handlers, unlike the platform.
 */
public class MessageBus {
    record Subscriber(MessageBusConnection connection, Class<?> listenerClass, Object handler) {}

    final List<Subscriber> subscribers = new CopyOnWriteArrayList<>();
    private final List<MessageBus> children = new CopyOnWriteArrayList<>();

    public MessageBus(MessageBus parent) {
        if (parent != null) parent.children.add(this);
    }

    public MessageBusConnection connect() {
        return new MessageBusConnection(this);
    }

    public MessageBusConnection connect(com.intellij.openapi.Disposable parentDisposable) {
        MessageBusConnection connection = connect();
        com.intellij.openapi.util.Disposer.register(parentDisposable, connection);
        return connection;
    }

    public <L> L syncPublisher(Topic<L> topic) {
        Class<L> c = topic.getListenerClass();
        return c.cast(Proxy.newProxyInstance(c.getClassLoader(), new Class<?>[]{c}, (proxy, method, args) -> {
            if (method.getDeclaringClass() == Object.class) return method.invoke(topic, args);
            deliver(c, method, args);
            return null;
        }));
    }

    private void deliver(Class<?> c, Method method, Object[] args) {
        for (Subscriber s : subscribers) {
            if (s.listenerClass() != c) continue;
            try {
                method.invoke(s.handler(), args);
            } catch (InvocationTargetException e) {
                start.Host.INSTANCE.error(c.getSimpleName() + "." + method.getName(), e.getCause());
            } catch (IllegalAccessException e) {
                start.Host.INSTANCE.error(c.getSimpleName() + "." + method.getName(), e);
            }
        }
        for (MessageBus child : children) child.deliver(c, method, args);
    }
}
