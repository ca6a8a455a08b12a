// Stand-in for the IntelliJ Platform's SelectionListener: told when an editor's selection changes.
package com.intellij.openapi.editor.event;

import java.util.EventListener;

public interface SelectionListener extends EventListener {
    default void selectionChanged(SelectionEvent e) {
    }
}
