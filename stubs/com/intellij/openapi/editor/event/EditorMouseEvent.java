// Stand-in for the IntelliJ Platform's EditorMouseEvent: a mouse event in an editor, with the inlay under the mouse if any.
package com.intellij.openapi.editor.event;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.Inlay;

import java.awt.event.MouseEvent;
import java.util.EventObject;

public class EditorMouseEvent extends EventObject {
    private final MouseEvent mouseEvent;
    private final Inlay<?> inlay;

    public EditorMouseEvent(Editor editor, MouseEvent mouseEvent, Inlay<?> inlay) {
        super(editor);
        this.mouseEvent = mouseEvent;
        this.inlay = inlay;
    }

    public Editor getEditor() {
        return (Editor) getSource();
    }

    public MouseEvent getMouseEvent() {
        return mouseEvent;
    }

    public Inlay<?> getInlay() {
        return inlay;
    }
}
