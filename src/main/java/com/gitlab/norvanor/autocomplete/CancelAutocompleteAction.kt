/*
 * Provides an IDE action that clears pending inline completions from the focused editor. update
 * shows and enables it only when a project exists and the editor text area has focus.
 * actionPerformed checks the same condition again before passing the editor to
 * AutocompleteService.cleanCompletions inside a write action.
 */
package com.gitlab.norvanor.autocomplete

import com.gitlab.norvanor.actions.CodeRiderAction
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.service

class CancelAutocompleteAction : AnAction(), CodeRiderAction {
    override fun actionPerformed(e: AnActionEvent) {

        if (isInvokedInEditor(e)) {
            val editor = e.getData(CommonDataKeys.EDITOR)
            ApplicationManager.getApplication().runWriteAction {
                // When the editor has no project, the safe calls stop before the service lookup,
                // so nothing is cleaned.
                editor?.project?.service<AutocompleteService>()?.cleanCompletions(editor!!)
            }

        }
    }

    override fun update(e: AnActionEvent) {
        e.presentation.isEnabledAndVisible = isInvokedInEditor(e);
    }

    private fun isInvokedInEditor(e: AnActionEvent): Boolean {
        val project = e.project;
        val editor = e.getData(CommonDataKeys.EDITOR)
        // Keyboard focus must be in the editor's content component, so the action stays disabled
        // while another component of the window holds focus.
        return project != null && editor != null && editor.contentComponent.hasFocus();
    }

    override fun getActionUpdateThread(): ActionUpdateThread {
        // Update runs on the event dispatch thread because it reads Swing focus state through
        // hasFocus.
        return ActionUpdateThread.EDT;
    }
}
