// Stand-in for the IntelliJ Platform's AnAction: an action with a template presentation, updated and performed with an event.
package com.intellij.openapi.actionSystem;

public abstract class AnAction {
    private final Presentation templatePresentation = new Presentation();

    protected AnAction() {
    }

    protected AnAction(String text) {
        templatePresentation.setText(text);
    }

    public final Presentation getTemplatePresentation() {
        return templatePresentation;
    }

    public void update(AnActionEvent e) {
    }

    public abstract void actionPerformed(AnActionEvent e);

    public ActionUpdateThread getActionUpdateThread() {
        return ActionUpdateThread.BGT;
    }
}
