package com.gitlab.norvanor.autocomplete

import com.gitlab.norvanor.common.Logger
import com.gitlab.norvanor.factories.updateCodeRiderStatus
import com.gitlab.norvanor.services.CodeRiderStatus
import com.intellij.openapi.application.invokeLater
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.editor.event.CaretEvent
import com.intellij.openapi.editor.event.CaretListener
import com.intellij.openapi.editor.event.DocumentEvent
import com.intellij.openapi.editor.event.DocumentListener
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.FileEditorManagerListener
import com.intellij.openapi.fileEditor.TextEditor
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiDocumentManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private val logger = Logger.getInstance("launchAutoCompletion")

/**
 * Listens to the editor of each opened file until it closes: a change of its text drops the shown
 * completion and asks for a new one, and moving its caret away from the shown completion drops it.
 */
class AutocompleteEditorListener(private val project: Project) : FileEditorManagerListener {
    override fun fileOpened(source: FileEditorManager, file: VirtualFile) {
        val multicaster = EditorFactory.getInstance().eventMulticaster
        source.getEditors(file).filterIsInstance<TextEditor>().forEach { textEditor ->
            val editor = textEditor.editor
            multicaster.addDocumentListener(object : DocumentListener {
                override fun documentChanged(event: DocumentEvent) {
                    if (event.document == editor.document) textChanged(editor)
                }
            }, textEditor)
            multicaster.addCaretListener(object : CaretListener {
                override fun caretPositionChanged(event: CaretEvent) {
                    if (event.editor == editor) caretMoved(editor)
                }
            }, textEditor)
        }
    }

    private fun textChanged(editor: Editor) {
        val service = project.service<AutocompleteService>()
        // A partial accept's own insert: it shows the rest of the completion itself. The flag is
        // cleared once every listener of this change has seen it.
        if (service.lastChangeWasPartialAccept) {
            invokeLater { service.lastChangeWasPartialAccept = false }
            return
        }
        if (service.pendingCompletion?.editor == editor) service.cleanCompletions(editor)
        val psiFile = PsiDocumentManager.getInstance(project).getPsiFile(editor.document) ?: return
        AutocompleteTrigger.launchAutoCompletion(editor, psiFile)
    }

    private fun caretMoved(editor: Editor) {
        val service = project.service<AutocompleteService>()
        // Checked after the current command, as a partial accept moves the caret before the completion.
        invokeLater {
            val pending = service.pendingCompletion ?: return@invokeLater
            if (pending.editor == editor && editor.caretModel.offset != pending.offset) service.cleanCompletions(editor)
        }
    }
}

internal suspend fun triggerAutoCompletion(request: AutoCompletionRequest) {
    // Runs the completion off the caller's thread, on the Default dispatcher.
    withContext(Dispatchers.Default) {
        try {
            request.editor.project?.service<AutocompleteService>()?.triggerCompletion(
                request.editor,
                request.psiFile,
                shouldDoMultiline = request.shouldDoMultiline,
                shouldDoEnhance = request.shouldDoEnhance
            )
        } catch (e: Exception) {

            // Any failure resets the status to LOGGED_IN and is logged only at debug level, never
            // rethrown.
            updateCodeRiderStatus(CodeRiderStatus.LOGGED_IN)
            logger.debug("Error triggering completion: ${e.message}", e)
        }
    }
}
