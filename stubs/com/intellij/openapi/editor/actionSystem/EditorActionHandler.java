// Stand-in for the IntelliJ Platform's EditorActionHandler: what an editor action does, and for which caret it is enabled.
package com.intellij.openapi.editor.actionSystem;

import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.editor.Caret;
import com.intellij.openapi.editor.Editor;

public abstract class EditorActionHandler {
    protected void doExecute(Editor editor, Caret caret, DataContext dataContext) {
    }

    protected boolean isEnabledForCaret(Editor editor, Caret caret, DataContext dataContext) {
        return true;
    }

    public final boolean isEnabled(Editor editor, Caret caret, DataContext dataContext) {
        return isEnabledForCaret(editor, caret == null ? editor.getCaretModel().getPrimaryCaret() : caret, dataContext);
    }

    public final void execute(Editor editor, Caret contextCaret, DataContext dataContext) {
        doExecute(editor, contextCaret, dataContext);
    }
}
