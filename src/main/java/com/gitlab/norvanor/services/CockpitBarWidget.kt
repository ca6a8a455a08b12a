/*
 * Builds the CodeRider popup, which offers one action based on login state. Login opens the
 * CodeRider tool window. Logout clears the session, closes the window holding mainPanel and sets
 * the status to NEEDS_LOGIN. The file also holds the global codeRiderStatus, which starts at
 * NEEDS_LOGIN.
 */
package com.gitlab.norvanor.services

import com.gitlab.norvanor.actions.mainPanel
import com.gitlab.norvanor.client.logUserOut
import com.gitlab.norvanor.common.getMessage
import com.gitlab.norvanor.config.CockpitConfiguration
import com.gitlab.norvanor.factories.updateCodeRiderStatus
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.ui.popup.JBPopupFactory
import com.intellij.openapi.ui.popup.ListPopup
import com.intellij.openapi.wm.ToolWindowManager
import javax.swing.SwingUtilities

fun createActionPopup(context: DataContext): ListPopup {
    val group = DefaultActionGroup()

    if (!isUserLoggedIn()) {
        group.add(createAction(getMessage("login")) {
            showCodeRiderToolWindow(it)
        })
    } else {
        group.add(createAction(getMessage("logout")) {
            logUserOut()
            // Closes the top-level window that contains mainPanel; if the panel is in no window
            // this is null and nothing is closed.
            val windowAncestor =
                SwingUtilities.getWindowAncestor(mainPanel)
            windowAncestor?.dispose()
            updateCodeRiderStatus(CodeRiderStatus.NEEDS_LOGIN)
        })
    }

    return JBPopupFactory.getInstance().createActionGroupPopup(
        "CodeRider",
        group,
        context,
        JBPopupFactory.ActionSelectionAid.SPEEDSEARCH,
        true
    )
}

/**
 * Wraps a lambda as an AnAction with the given text, so popup entries need no named subclass.
 */
fun createAction(actionText: String, actionPerformed: (AnActionEvent) -> Unit): AnAction {
    return object : AnAction(actionText) {
        override fun actionPerformed(e: AnActionEvent) {
            actionPerformed.invoke(e)
        }
    }
}

fun isUserLoggedIn() =
    !CockpitConfiguration.getInstance().needLogin()

fun showCodeRiderToolWindow(event: AnActionEvent) {
    // An event with no project opens nothing.
    val project = event.project ?: return
    val toolWindowManager = ToolWindowManager.getInstance(project)
    val toolWindow = toolWindowManager.getToolWindow("CodeRider")

    toolWindow?.show()
}

var codeRiderStatus: CodeRiderStatus = CodeRiderStatus.NEEDS_LOGIN
