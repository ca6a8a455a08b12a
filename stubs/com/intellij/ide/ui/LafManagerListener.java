// Stand-in for the IntelliJ Platform's LafManagerListener: told when the look and feel changes.
package com.intellij.ide.ui;

import com.intellij.util.messages.Topic;

public interface LafManagerListener {
    Topic<LafManagerListener> TOPIC = new Topic<>(LafManagerListener.class);

    void lookAndFeelChanged(Object source);
}
