// Stand-in for the IntelliJ Platform's SelectionEvent: an editor's new selection.
package com.intellij.openapi.editor.event;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.util.TextRange;

import java.util.EventObject;

public class SelectionEvent extends EventObject {
    /**
     * Only the new range is kept, while the platform's selection event also gives the old range.
     */
    private final TextRange newRange;

    public SelectionEvent(Editor editor, TextRange newRange) {
        super(editor);
        this.newRange = newRange;
    }

    public Editor getEditor() {
        return (Editor) getSource();
    }

    public TextRange getNewRange() {
        return newRange;
    }
}
