package com.gitlab.norvanor.autocomplete

import com.gitlab.norvanor.actions.CodeRiderAction
import com.gitlab.norvanor.listener.CodeCompletionListener
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.Caret
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.actionSystem.EditorAction
import com.intellij.openapi.editor.actionSystem.EditorActionHandler

/**
 * Inserts the whole shown completion. Enabled, like the partial accept, only at the shown
 * completion's editor and offset, and only while it has text left to insert.
 */
class AcceptAutocompleteAction : EditorAction(object : EditorActionHandler() {
    override fun doExecute(editor: Editor, caret: Caret?, dataContext: DataContext?) {
        val service = editor.project?.service<AutocompleteService>() ?: return
        // Tracked before accept() drops the pending completion.
        service.pendingCompletion?.let { CodeCompletionListener.codeCompletionAccept(it) }
        ApplicationManager.getApplication().runWriteAction { service.accept() }
    }

    override fun isEnabledForCaret(editor: Editor, caret: Caret, dataContext: DataContext?): Boolean {
        val pending = editor.project?.service<AutocompleteService>()?.pendingCompletion ?: return false
        return editor == pending.editor && caret.offset == pending.offset && !pending.text.isNullOrEmpty()
    }
}), CodeRiderAction
