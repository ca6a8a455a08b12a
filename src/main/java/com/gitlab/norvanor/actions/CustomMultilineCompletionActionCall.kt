/*
 * Editor action that, while the global shouldDoMultiline setting is off, clears current
 * completions and launches autocompletion with the third argument true. The built-in
 * CallInlineCompletionAction is only looked up as a gate: completion starts only if that action is
 * registered, and it is never invoked here.
 */
package com.gitlab.norvanor.actions

import com.gitlab.norvanor.autocomplete.AutocompleteService
import com.gitlab.norvanor.autocomplete.AutocompleteTrigger
import com.gitlab.norvanor.config.CockpitConfiguration
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.components.service
import com.intellij.psi.PsiDocumentManager

class CustomMultilineCompletionActionCall : AnAction(), CodeRiderAction {

    override fun actionPerformed(e: AnActionEvent) {
        val project = e.project ?: return

        // Work happens only while shouldDoMultiline is false; with it true, invoking the action
        // changes nothing.
        val shouldDoMultiline = CockpitConfiguration.getInstance().state.shouldDoMultiline
        if (!shouldDoMultiline) {
            val editor = e.getData(CommonDataKeys.EDITOR) ?: return
            editor.project?.service<AutocompleteService>()?.cleanCompletions(editor)
            val manager = ActionManager.getInstance()
            val defaultAction = manager.getAction("CallInlineCompletionAction")
            if (defaultAction != null) {
                // Without a PSI file for the document, the completions are still cleared but
                // nothing new is launched.
                val psiFile = PsiDocumentManager.getInstance(project).getPsiFile(editor.document) ?: return
                AutocompleteTrigger.launchAutoCompletion(editor, psiFile, true)
            }
        }
    }

    override fun update(e: AnActionEvent) {
        // The label is hard-coded here instead of being looked up through getMessage.
        e.presentation.text = "多行代码补全"
    }

    override fun getActionUpdateThread(): ActionUpdateThread {
        return ActionUpdateThread.EDT
    }
}
