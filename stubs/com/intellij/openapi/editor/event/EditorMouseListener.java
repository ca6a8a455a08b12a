// Stand-in for the IntelliJ Platform's EditorMouseListener: told of mouse clicks in an editor.
package com.intellij.openapi.editor.event;

import java.util.EventListener;

public interface EditorMouseListener extends EventListener {
    default void mouseClicked(EditorMouseEvent event) {
    }
}
