/*
 * Provides an editor action that hands partial acceptance of the pending completion to
 * AutocompleteService inside a write action. It is enabled for a caret only when the service holds
 * a pending completion for this same editor, the caret sits at that completion's offset, and the
 * completion text is not null.
 */
package com.gitlab.norvanor.autocomplete

import com.gitlab.norvanor.actions.CodeRiderAction
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.Caret
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.actionSystem.EditorAction
import com.intellij.openapi.editor.actionSystem.EditorActionHandler

class PartialAcceptAutocompleteAction : EditorAction(object : EditorActionHandler() {
    override fun doExecute(editor: Editor, caret: Caret?, dataContext: DataContext?) {
        ApplicationManager.getApplication().runWriteAction {
            // With no project or no service, the safe calls skip partialAccept entirely.
            editor.project?.service<AutocompleteService>()?.partialAccept()
        }
    }

    override fun isEnabledForCaret(editor: Editor, caret: Caret, dataContext: DataContext?): Boolean {
        val autocompleteService = editor.project?.service<AutocompleteService>()
        val pendingCompletion = autocompleteService?.pendingCompletion

        // The let block returns null when nothing is pending. Comparing with true turns that null
        // into false, so the action stays disabled.
        return editor == pendingCompletion?.editor && pendingCompletion?.let {
            caret.offset == it.offset && it.text != null
        } == true
    }

}), CodeRiderAction
