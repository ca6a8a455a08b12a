/*
 * Starts a fresh chat conversation and switches the chat webview back to its chat view. When a
 * project is open, the CodeRider tool window is activated if hidden, and ChatHandler resets the
 * conversation. A RedirectToChatView message is then posted to the chat window's webview on the
 * event thread. A "chat" command use is recorded in every case.
 */
package com.gitlab.norvanor.actions

import com.gitlab.norvanor.chat.ChatHandler
import com.gitlab.norvanor.common.ExtensionMessage
import com.gitlab.norvanor.common.RedirectToChatView
import com.gitlab.norvanor.common.getMessage
import com.gitlab.norvanor.services.TrackService
import com.gitlab.norvanor.toolWindow.getCockpitChatWindow
import com.gitlab.norvanor.utils.sendToWebview
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.application.invokeLater
import com.intellij.openapi.wm.ToolWindowManager

class NewConversationAction : AnAction(), CodeRiderAction {

    override fun actionPerformed(e: AnActionEvent) {
        val project = e.project
        if (project != null) {
            val toolWindowManager = ToolWindowManager.getInstance(project)
            val toolWindow = toolWindowManager.getToolWindow("CodeRider")
            toolWindow?.let {
                if (!it.isVisible) {
                    it.activate(null)
                }
            }
        }
        // With no project, the reset and redirect are skipped and only usage is tracked.
        project?.let {
            ChatHandler.newConversation(project)
            val redirectMessage: ExtensionMessage = RedirectToChatView()
            // The webview is reached on the event thread, and the message is dropped if the chat
            // window or its webview is absent.
            invokeLater {
                getCockpitChatWindow(it)?.webView?.let {
                    sendToWebview(redirectMessage, it)
                }
            }
        }
        TrackService.commandUsage(command = "chat")
    }


    override fun update(e: AnActionEvent) {
        e.presentation.text = getMessage("start_new_conversation")
    }

    override fun getActionUpdateThread(): ActionUpdateThread {
        return ActionUpdateThread.EDT
    }
}
