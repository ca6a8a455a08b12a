// Stand-in for the IntelliJ Platform's ActionManager: actions by id (the start registers plugin.xml's actions).
package com.intellij.openapi.actionSystem;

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
