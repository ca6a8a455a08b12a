/*
 * Generates comments for the selected code and streams them into the editor as a diff. The flow
 * matches CodeOptAction with three differences. A language must be derived from the file path. The
 * prompt uses the "prompt.document.code" template. Streaming is started with two explicit flags.
 * handleGenerateComments anchors the handler at the selection's first line and registers it with
 * EditInlineStreamService before streaming. update hides the action while login is required.
 */
package com.gitlab.norvanor.edit.action

import com.gitlab.norvanor.common.getMessage
import com.gitlab.norvanor.common.getPrompt
import com.gitlab.norvanor.config.CockpitConfiguration
import com.gitlab.norvanor.edit.EditInlineStreamService
import com.gitlab.norvanor.services.context.getLanguageFromPath
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project

class CommentsAction: AnAction(getMessage("quick.command.comments")) {
    override fun actionPerformed(e: AnActionEvent) {
        val editor = e.getData(CommonDataKeys.EDITOR) ?: return
        val project = e.project  ?: return
        val selectedText = editor.selectionModel.selectedText ?: return
        val filePath = editor.virtualFile?.getPath() ?: return
        // If no language is found for the path, the action does nothing and shows no message.
        val language = getLanguageFromPath(filePath) ?: return
        handleGenerateComments(editor, project, filePath, language, selectedText)
    }

    override fun update(e: AnActionEvent) {
        val presentation = e.getPresentation()
        val config = CockpitConfiguration.getInstance()
        if (config.needLogin()) {
            presentation.setEnabledAndVisible(false)
        } else {
            presentation.setEnabledAndVisible(true)
        }
    }

    private fun handleGenerateComments(editor: Editor, project: Project, filePath: String, language: String, selectedText: String) {
        val selectionModel = editor.selectionModel
        val startOffset = selectionModel.selectionStart
        val logicalPosition = editor.offsetToLogicalPosition(startOffset)
        // Zero-based line of the selection start, which anchors where the streamed diff applies.
        val targetStartLine = logicalPosition.line

        val diffStreamHandler = generateDiffStreamHandler(editor, project, targetStartLine = targetStartLine)
        val editInlineStreamService = project.service<EditInlineStreamService>()
        // The handler is registered for this editor before any lines are streamed.
        editInlineStreamService.register(diffStreamHandler, editor)
        val promptTemplate = getPrompt("prompt.document.code")
        // The language takes the first slot and the selection the second; the file path itself is
        // not part of this prompt.
        val prompt = String.format(promptTemplate, language, selectedText)
        // The two flags, true then false, differ from CodeOptAction's call, which passes only the
        // prompt.
        diffStreamHandler.streamDiffLinesToEditor(prompt, true, false)
    }
}
