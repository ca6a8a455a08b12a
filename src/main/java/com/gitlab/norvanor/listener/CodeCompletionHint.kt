/*
 * Shows a one-time "got it" tooltip above the caret that points out the multiline completion
 * shortcut, the enhanced completion shortcut, or both. The texts are built once per project
 * service from messages plus the current shortcuts. Each text's hash string keys the tooltip that
 * shows it. showHint first checks login and the hint setting. Then, on the UI thread, it picks the
 * text from the multiline and enhance settings and looks up the matching tooltip by hash.
 */
package com.gitlab.norvanor.listener

import com.gitlab.norvanor.common.Logger
import com.gitlab.norvanor.common.getMessage
import com.gitlab.norvanor.config.CockpitConfiguration
import com.gitlab.norvanor.config.CockpitProjectSettings
import com.gitlab.norvanor.utils.getShortcutForAction
import com.intellij.openapi.application.invokeLater
import com.intellij.openapi.components.Service
import com.intellij.openapi.editor.Caret
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.popup.Balloon
import com.intellij.ui.GotItTooltip

@Service(Service.Level.PROJECT)
class CodeCompletionHint(val project: Project) {
    private val logger = Logger.getInstance("HintCaretListener")
    private val state = CockpitConfiguration.getInstance().state
    private val multilineText =
            getMessage("multiline.code.completion") + getShortcutForAction("cockpit.CustomMultilineCompletionActionCall")
    private val enhanceText =
            getMessage("enhance.code.completion") + getShortcutForAction("cockpit.CustomCallEnhanceCompletionActionCall")
    private val multilineTooltip = GotItTooltip(
            "coderider.autocomplete.multilineTooltip",
            multilineText,
            null,
    )
    private  val enhanceTextTooltip = GotItTooltip(
            "coderider.autocomplete.enhanceTextTooltip",
            enhanceText,
            null,
    )
    private val multilineAndEnhanceTextTooltip = GotItTooltip(
            "coderider.autocomplete.multilineAndEnhanceTextTooltip",
            multilineText + enhanceText,
            null,
    )
    /**
     * Keys are hash strings of the exact three texts showHint can pick. A lookup finds a tooltip
     * only when the picked text is one of these concatenations.
     */
    private val tooltipMap = mutableMapOf<String, GotItTooltip>().apply {
        put(multilineText.hashCode().toString(), multilineTooltip)
        put(enhanceText.hashCode().toString(), enhanceTextTooltip)
        put((multilineText + enhanceText).hashCode().toString(), multilineAndEnhanceTextTooltip)
    }


    fun showHint(editor: Editor, caret: Caret){
        if (CockpitConfiguration.getInstance().needLogin()) {
            return
        }
        if (!state.showHint) {
            return
        }
        invokeLater {
            val useEnhance = CockpitProjectSettings.getInstance(project).state.useCodeRagEnhanceCodeCompletion;
            val component = editor.contentComponent
            // An editor that is no longer on screen gets no tooltip.
            if (!component.isShowing) return@invokeLater

            // 动态获取下一个 Tooltip
            val tooltipText = when {
                !state.shouldDoMultiline && useEnhance -> multilineText + enhanceText
                !state.shouldDoMultiline -> multilineText
                useEnhance -> enhanceText
                else -> return@invokeLater
            }
            try {
                val tooltip = tooltipMap[tooltipText.hashCode().toString()]
                        ?.withHeader(getMessage("gotit.autocomplete.header"))
                        ?.withPosition(Balloon.Position.above)
                // The point is computed inside the callback from the caret's visual position at
                // that moment.
                tooltip?.show(component, { _, _ ->
                    editor.visualPositionToXY(caret.visualPosition)
                })
            } catch (e: Exception) {
                logger.warn("Failed to display GotIt tooltip", e)
            }
        }
    }
}
