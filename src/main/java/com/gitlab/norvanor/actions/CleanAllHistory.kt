/*
 * Menu action that asks ChatHandler to start a new conversation for the current project; its label
 * comes from the message key clean_all_history, and its update runs on the EDT.
 */
package com.gitlab.norvanor.actions

import com.gitlab.norvanor.chat.ChatHandler
import com.gitlab.norvanor.common.getMessage
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent

class CleanAllHistory : AnAction(), CodeRiderAction {
    override fun actionPerformed(e: AnActionEvent) {
        // Without a project in the event there is nothing to reset, so the action quietly does
        // nothing.
        val project = e.project ?: return

        ChatHandler.newConversation(project)
    }

    override fun update(e: AnActionEvent) {
        e.presentation.text = getMessage("clean_all_history")
    }

    override fun getActionUpdateThread(): ActionUpdateThread {
        return ActionUpdateThread.EDT
    }
}
