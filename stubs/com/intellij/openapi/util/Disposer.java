// Stand-in for the IntelliJ Platform's Disposer: disposing a parent disposes the children registered under it first.
package com.intellij.openapi.util;

import com.intellij.openapi.Disposable;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * The children are disposed first, last registered first, and a disposed object is dropped from
 * every parent's list.
 */
public final class Disposer {
    private static final Map<Disposable, List<Disposable>> children = new IdentityHashMap<>();

    public static synchronized void register(Disposable parent, Disposable child) {
        children.computeIfAbsent(parent, p -> new ArrayList<>()).add(child);
    }

    public static void dispose(Disposable disposable) {
        List<Disposable> kids;
        synchronized (Disposer.class) {
            kids = children.remove(disposable);
            children.values().forEach(list -> list.remove(disposable));
        }
        if (kids != null) {
            for (int i = kids.size() - 1; i >= 0; i--) dispose(kids.get(i));
        }
        disposable.dispose();
    }
}
