// Stand-in for the IntelliJ Platform's CaretModel: the editor's caret (one, the primary).
package com.intellij.openapi.editor;

public class CaretModel {
    private final Caret caret;

    public CaretModel(Editor editor) {
        caret = new Caret(editor);
    }

    public Caret getPrimaryCaret() {
        return caret;
    }

    public Caret getCurrentCaret() {
        return caret;
    }

    public int getOffset() {
        return caret.getOffset();
    }

    public void moveToOffset(int offset) {
        caret.moveToOffset(offset);
    }
}
