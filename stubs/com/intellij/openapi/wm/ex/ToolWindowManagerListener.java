// Stand-in for the IntelliJ Platform's ToolWindowManagerListener: told on the project bus when a tool window is shown.
package com.intellij.openapi.wm.ex;

import com.intellij.openapi.wm.ToolWindow;
import com.intellij.util.messages.Topic;

public interface ToolWindowManagerListener {
    Topic<ToolWindowManagerListener> TOPIC = new Topic<>("tool window events", ToolWindowManagerListener.class);

    default void toolWindowShown(ToolWindow toolWindow) {
    }
}
