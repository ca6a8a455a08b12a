/*
 * Declares an action tagged with CodeRiderAction, so the promoter can rank it first; its update
 * runs on the EDT.
 */
package com.gitlab.norvanor.actions

import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent

class CleanHistory : AnAction(), CodeRiderAction {

    override fun actionPerformed(e: AnActionEvent) {
    }

    override fun getActionUpdateThread(): ActionUpdateThread {
        return ActionUpdateThread.EDT
    }
}
