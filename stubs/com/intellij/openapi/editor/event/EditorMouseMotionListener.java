// Stand-in for the IntelliJ Platform's EditorMouseMotionListener: told when the mouse moves over an editor.
package com.intellij.openapi.editor.event;

import java.util.EventListener;

public interface EditorMouseMotionListener extends EventListener {
    default void mouseMoved(EditorMouseEvent event) {
    }
}
