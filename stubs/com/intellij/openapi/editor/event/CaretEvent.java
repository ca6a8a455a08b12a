// Stand-in for the IntelliJ Platform's CaretEvent: a caret's move.
package com.intellij.openapi.editor.event;

import com.intellij.openapi.editor.Caret;
import com.intellij.openapi.editor.Editor;

import java.util.EventObject;

/**
 * Carries only the editor and the caret, while the platform's caret event also gives the old and
 * new logical positions.
 */
public class CaretEvent extends EventObject {
    private final Caret caret;

    public CaretEvent(Editor editor, Caret caret) {
        super(editor);
        this.caret = caret;
    }

    public Editor getEditor() {
        return (Editor) getSource();
    }

    public Caret getCaret() {
        return caret;
    }
}
