/*
 * Keeps one editor's inline quick-edit buttons in step with document edits: each change either
 * queues the editor with InlineButtonService or, when login is needed or the inline button setting
 * is off, clears every code-block button from it.
 */
package com.gitlab.norvanor.listener

import com.gitlab.norvanor.autocomplete.AutocompleteService
import com.gitlab.norvanor.config.CockpitConfiguration
import com.gitlab.norvanor.edit.EditInlineStreamService
import com.gitlab.norvanor.edit.InlineButtonService
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.event.DocumentEvent
import com.intellij.openapi.editor.event.DocumentListener
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.psi.PsiDocumentManager

class QuickEditButtonDocumentListener(
    private val editorManager: FileEditorManager,
    private val editor: Editor
) : DocumentListener {
    override fun documentChanged(event: DocumentEvent) {
        val project = editor.project ?: return
        if (!CockpitConfiguration.getInstance().needLogin() && CockpitConfiguration.getInstance().state.inlineButtonEnable) {
            val autoCompleteService = project.service<AutocompleteService>()
            // Edits produced by accepting part of an autocomplete suggestion do not trigger the
            // button flow.
            if (autoCompleteService.lastChangeWasPartialAccept) return
            val psiFile = PsiDocumentManager.getInstance(project).getPsiFile(editor.document) ?: return
            val editorFile = FileDocumentManager.getInstance().getFile(editor.document) ?: return
            val psiVf = psiFile.virtualFile ?: return
            // Only proceeds when the document's file and its PSI file resolve to the same path.
            if (editorFile.path == psiVf.path){
                val editInlineStreamService = project.service<EditInlineStreamService>()
                // While an inline edit stream is running in this editor, no new button work is
                // queued.
                if (!editInlineStreamService.isOnBusy(editor)){
                    val inlineButtonService = project.service<InlineButtonService>()
                    inlineButtonService.addEditorToFlow(editor)
                }
            }
        } else {
            project.service<InlineButtonService>().cleanAllCodeBlockCallButton(editor)
        }
    }
}
