// Stand-in for the IntelliJ Platform's ActionManager: actions by id (the start registers plugin.xml's actions; two platform actions are built in).
package com.intellij.openapi.actionSystem;

import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.keymap.KeymapUtil;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ActionManager {
    private static final ActionManager instance = new ActionManager();
    private final Map<String, AnAction> actions = new ConcurrentHashMap<>();

    private ActionManager() {
        // The platform's own inline completion action, which the plugin looks up by id.
        registerAction("CallInlineCompletionAction", new AnAction("Call Inline Completion") {
            @Override
            public void actionPerformed(AnActionEvent e) {
                start.Host.INSTANCE.report("action: CallInlineCompletionAction performed");
            }
        });
        // The platform's Tab in an editor: inserts a tab at the caret.
        registerAction("EditorTab", new AnAction("Tab") {
            @Override
            public void actionPerformed(AnActionEvent e) {
                Editor editor = e.getData(CommonDataKeys.EDITOR);
                int offset = editor.getCaretModel().getOffset();
                WriteCommandAction.runWriteCommandAction(editor.getProject(), () -> editor.getDocument().insertString(offset, "\t"));
                editor.getCaretModel().moveToOffset(offset + 1);
            }
        });
        KeymapUtil.firstKeystrokes.put("EditorTab", "TAB");
    }

    public static ActionManager getInstance() {
        return instance;
    }

    public AnAction getAction(String id) {
        return actions.get(id);
    }

    public void registerAction(String actionId, AnAction action) {
        actions.put(actionId, action);
    }
}
