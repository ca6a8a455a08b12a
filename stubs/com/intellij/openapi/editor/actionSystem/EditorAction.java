// Stand-in for the IntelliJ Platform's EditorAction: an action on the event's editor, done by its handler where the handler is enabled.
package com.intellij.openapi.editor.actionSystem;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.editor.Editor;

public abstract class EditorAction extends AnAction {
    private final EditorActionHandler handler;

    protected EditorAction(EditorActionHandler handler) {
        this.handler = handler;
    }

    public final EditorActionHandler getHandler() {
        return handler;
    }

    @Override
    public void update(AnActionEvent e) {
        Editor editor = e.getData(CommonDataKeys.EDITOR);
        e.getPresentation().setEnabled(editor != null && handler.isEnabled(editor, null, e.getDataContext()));
    }

    @Override
    public void actionPerformed(AnActionEvent e) {
        Editor editor = e.getData(CommonDataKeys.EDITOR);
        if (editor != null && handler.isEnabled(editor, null, e.getDataContext())) {
            // Runs the handler directly for the current caret, not inside the undoable command
            // that the platform's EditorAction opens around it.
            handler.execute(editor, editor.getCaretModel().getCurrentCaret(), e.getDataContext());
        }
    }
}
