// Stand-in for the IntelliJ Platform's LookupManagerListener: told on the project's bus when a completion popup opens or closes.
package com.intellij.codeInsight.lookup;

import com.intellij.util.messages.Topic;

import java.util.EventListener;

public interface LookupManagerListener extends EventListener {
    Topic<LookupManagerListener> TOPIC = new Topic<>("lookup manager", LookupManagerListener.class);

    void activeLookupChanged(Lookup oldLookup, Lookup newLookup);
}
