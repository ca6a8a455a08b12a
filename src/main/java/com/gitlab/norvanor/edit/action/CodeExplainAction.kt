/*
 * Sends selected code to the chat tool window to be explained. actionPerformed collects the
 * editor, project, selection and file path. handleExplainCode fills the explain prompt with the
 * path and selection. submitPromptToConversation brings up the "CodeRider" tool window and cancels
 * the project's in-flight chat requests. If the conversation model is local and its install has
 * not finished, it shows a wait dialog and starts that setup. Otherwise it submits the prompt on
 * an IO coroutine. update hides the action while login is required.
 */
package com.gitlab.norvanor.edit.action

import com.gitlab.norvanor.chat.ChatHandler
import com.gitlab.norvanor.chat.initialJettyCli
import com.gitlab.norvanor.chat.isJettyInstalledFinished
import com.gitlab.norvanor.common.ChatPayload
import com.gitlab.norvanor.common.MessageTip
import com.gitlab.norvanor.common.getMessage
import com.gitlab.norvanor.common.getPrompt
import com.gitlab.norvanor.config.CockpitConfiguration
import com.gitlab.norvanor.services.CoderiderTrackClient
import com.gitlab.norvanor.toolWindow.getCockpitChatWindow
import com.gitlab.norvanor.utils.sendToWebview
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.wm.ToolWindowManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * @Description:   Explain Code 功能的实现
 */
class CodeExplainAction : AnAction(getMessage("quick.command.explain")) {
    /**
     * One scope per action instance on the IO dispatcher, so chat submission runs off the thread
     * that invoked the action.
     */
    private val ioCoroutineScope = CoroutineScope(Dispatchers.IO)
    fun launchInIOScope(block: suspend CoroutineScope.() -> Unit) {
        ioCoroutineScope.launch { block() }
    }

    /**
     * Enabled and visible are set together, so while login is needed the entry is hidden rather
     * than greyed out.
     */
    override fun update(e: AnActionEvent) {
        val presentation = e.getPresentation()
        val config = CockpitConfiguration.getInstance()
        if (config.needLogin()) {
            presentation.setEnabledAndVisible(false)
        } else {
            presentation.setEnabledAndVisible(true)
        }
    }

    override fun actionPerformed(e: AnActionEvent) {
        val editor = e.getData(CommonDataKeys.EDITOR) ?: return
        val project = e.project  ?: return
        // With no editor, project, selected text or file, the action returns without any notice.
        val selectedText = editor.selectionModel.selectedText ?: return
        val filePath = editor.virtualFile?.getPath() ?: return
        handleExplainCode(project, filePath, selectedText)
    }


    private fun handleExplainCode(project: Project, filePath: String, selectedText: String) {
        val promptTemplate = getPrompt("prompt.explain.code")
        // Positional arguments: the file path fills the template's first slot and the selected
        // text its second.
        val prompt = String.format(promptTemplate, filePath, selectedText)
        submitPromptToConversation(prompt, getMessage("explain.code"), project)
    }

    /**
     * When displayText is null, the full prompt is passed as the payload's third argument instead.
     */
    fun submitPromptToConversation(prompt: String, displayText: String? = null, project: Project) {
        // Fetched up front but used only to report submission errors, and it may be null.
        val chatWindow = getCockpitChatWindow(project)
        val toolWindowManager = ToolWindowManager.getInstance(project)
        val toolWindow = toolWindowManager.getToolWindow("CodeRider")
        // The window is activated only when hidden, so a visible window is left as it is.
        if (toolWindow != null && !toolWindow.isVisible) {
            toolWindow.activate(null)
        }
        // Earlier requests for this project are cancelled before the conversation is read and the
        // new prompt is sent.
        ChatHandler.cancelInflightRequests(project)
        val conv = ChatHandler.getConversation(project)
        // For example, "local/abc" gives "local". A model without a slash is kept whole, so a bare
        // "local" also matches.
        val modelPrefix = conv.model.substringBefore("/")
        // In this branch the prompt is not submitted or queued; the user sees only the wait
        // dialog.
        if (modelPrefix == "local" && !isJettyInstalledFinished()) {
            val message = getMessage("wait.message")
            // The dialog is deferred through invokeLater, which runs it on the UI thread.
            ApplicationManager.getApplication().invokeLater {
                Messages.showMessageDialog(
                    project,
                    message,
                    getMessage("wait"),
                    Messages.getInformationIcon()
                )
            }
            initialJettyCli(project)
        } else {
            launchInIOScope {
                // Usage is recorded before submission, so it is counted even if handleChatSubmit
                // throws.
                CoderiderTrackClient.recordCommandUsage("chat", conv.model)
                try {
                    ChatHandler.handleChatSubmit(
                        project,
                        ChatPayload(conv.currentNode, prompt, displayText ?: prompt)
                    )
                } catch (e: Throwable) {
                    // A null exception message becomes the text "null" through toString.
                    val msg = MessageTip(
                        level = "error",
                        message = e.message.toString()
                    )
                    // With no chat window or web view, the error goes only to the stack trace.
                    chatWindow?.webView?.let { sendToWebview(msg, it) }
                    e.printStackTrace()
                }
            }
        }
    }
}
