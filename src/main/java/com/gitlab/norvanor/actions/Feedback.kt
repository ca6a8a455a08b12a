/*
 * Action that opens a fixed forum page in the system browser; its label comes from the message key
 * feedback.
 */
package com.gitlab.norvanor.actions

import com.gitlab.norvanor.common.getMessage
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent

import java.awt.Desktop
import java.net.URI

class Feedback : AnAction(), CodeRiderAction {
    override fun actionPerformed(e: AnActionEvent) {
        // Where the desktop cannot browse, the click is ignored with no message to the user.
        if (Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
            Desktop.getDesktop().browse(URI("https://forum.vendor.example/forum.php?mod=forumdisplay&fid=17"))
        }
    }

    override fun update(e: AnActionEvent) {
        e.presentation.text = getMessage("feedback")
    }

    override fun getActionUpdateThread(): ActionUpdateThread {
        return ActionUpdateThread.EDT
    }
}
