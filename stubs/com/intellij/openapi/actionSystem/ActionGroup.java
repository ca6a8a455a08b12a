// Stand-in for the IntelliJ Platform's ActionGroup: an action that holds child actions.
package com.intellij.openapi.actionSystem;

public abstract class ActionGroup extends AnAction {
    public abstract AnAction[] getChildren(AnActionEvent e);

    @Override
    public void actionPerformed(AnActionEvent e) {
    }
}
