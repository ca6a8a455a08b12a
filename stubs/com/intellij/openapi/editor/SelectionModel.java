// Stand-in for the IntelliJ Platform's SelectionModel: the selection of the editor's caret.
package com.intellij.openapi.editor;

public class SelectionModel {
    /**
     * Every call goes to this one caret, while the platform's selection model follows the editor's
     * current caret.
     */
    private final Caret caret;

    public SelectionModel(Caret caret) {
        this.caret = caret;
    }

    public String getSelectedText() {
        return caret.getSelectedText();
    }

    public int getSelectionStart() {
        return caret.getSelectionStart();
    }

    public int getSelectionEnd() {
        return caret.getSelectionEnd();
    }

    public void setSelection(int startOffset, int endOffset) {
        caret.setSelection(startOffset, endOffset);
    }

    public void removeSelection() {
        caret.removeSelection();
    }
}
