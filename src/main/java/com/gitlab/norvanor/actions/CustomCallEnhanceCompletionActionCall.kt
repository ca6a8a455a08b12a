/*
 * Editor action that clears the focused editor's current completions and requests a new
 * autocompletion with enhancement on, but only when useCodeRagEnhanceCodeCompletion is set. update
 * shows the action whenever a project and editor exist, and enables it only when the setting is on
 * and the event's editor is the selected text editor. actionPerformed repeats these checks itself
 * instead of relying on update.
 */
package com.gitlab.norvanor.actions

import com.gitlab.norvanor.autocomplete.AutocompleteService
import com.gitlab.norvanor.autocomplete.AutocompleteTrigger
import com.gitlab.norvanor.config.CockpitProjectSettings
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.components.service
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.psi.PsiDocumentManager

class CustomCallEnhanceCompletionActionCall : AnAction(), CodeRiderAction {

    override fun actionPerformed(e: AnActionEvent) {
        val project = e.project ?: return

        if (CockpitProjectSettings.getInstance(project).state.useCodeRagEnhanceCodeCompletion) {
            val editor = e.getData(CommonDataKeys.EDITOR) ?: return
            // only act on the currently selected text editor
            val fileEditorManager = FileEditorManager.getInstance(project) ?: return
            if (editor != fileEditorManager.selectedTextEditor) {
                return
            }

            // Old suggestions are cleared before the new request so they do not linger beside the
            // enhanced result.
            editor.project?.service<AutocompleteService>()?.cleanCompletions(editor)

            // If the document has no PSI file, no completion is launched, although the completions
            // were already cleared above.
            val psiFile = PsiDocumentManager.getInstance(project).getPsiFile(editor.document) ?: return
            AutocompleteTrigger.launchAutoCompletion(editor, psiFile, shouldDoEnhance = true)
        }
    }

    override fun update(e: AnActionEvent) {
        val project = e.project
        val editor = e.getData(CommonDataKeys.EDITOR)
        val presentation = e.presentation
        // With no project or editor, the action is hidden as well as disabled.
        if (project == null || editor == null) {
            presentation.isEnabled = false
            presentation.isVisible = false
            return
        }

        val projectSettings = CockpitProjectSettings.getInstance(project)
        val fileEditorManager = FileEditorManager.getInstance(project)
        val shouldEnableAction =
            projectSettings.state.useCodeRagEnhanceCodeCompletion && editor == fileEditorManager.selectedTextEditor
        presentation.isEnabled = shouldEnableAction
        presentation.isVisible = true
    }

    override fun getActionUpdateThread(): ActionUpdateThread {
        return ActionUpdateThread.EDT
    }
}
