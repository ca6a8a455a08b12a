/*
 * Shows a modal dialog with the stored account details and a logout button. On the Swing thread it
 * reads the configuration state for the user name, user id, GitLab host and CodeRider server host.
 * These become labels stacked vertically with 5-pixel gaps, and the logout button sits at the
 * bottom right. Pressing logout calls logout() and then disposes the dialog, and the dialog's
 * title and labels come from getMessage.
 */
package com.gitlab.norvanor.actions

import com.gitlab.norvanor.client.logout
import com.gitlab.norvanor.common.getMessage
import com.gitlab.norvanor.config.CockpitConfiguration
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.util.ui.JBUI
import java.awt.BorderLayout
import java.awt.Dimension
import java.awt.Font
import java.awt.Frame
import javax.swing.Box
import javax.swing.BoxLayout
import javax.swing.JButton
import javax.swing.JDialog
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.SwingUtilities

class ViewUserAction : AnAction(), CodeRiderAction {

    override fun actionPerformed(e: AnActionEvent) {
        // All Swing components are created on the event dispatch thread; the configuration state
        // is also read there, at the moment the dialog opens.
        SwingUtilities.invokeLater {
            val state = CockpitConfiguration.getInstance().state
            val userName = state.userName

            val userInfoPanel = JPanel()
            userInfoPanel.layout = BoxLayout(userInfoPanel, BoxLayout.Y_AXIS)
            // Gives 15 pixels of padding on every side of the label stack.
            userInfoPanel.border = JBUI.Borders.empty(15)

            val userNameLabel = JLabel("${getMessage("username")}: $userName")
            // Only the user name label is forced to a plain style; the other labels keep the
            // default font.
            userNameLabel.font = userNameLabel.font.deriveFont(Font.PLAIN)

            val gitlabUserID = JLabel("${getMessage("gitlab-user-id")}: ${state.userId}")
            val gitlabHost = JLabel("${getMessage("gitlab-host")}: ${state.gitlabHost}")
            val codeRiderHost = JLabel("${getMessage("coderider-host")}: ${state.coderiderServerHost}")

            userInfoPanel.add(userNameLabel)
            userInfoPanel.add(Box.createRigidArea(Dimension(0, 5)))
            userInfoPanel.add(gitlabUserID)
            userInfoPanel.add(Box.createRigidArea(Dimension(0, 5)))
            userInfoPanel.add(gitlabHost)
            userInfoPanel.add(Box.createRigidArea(Dimension(0, 5)))
            userInfoPanel.add(codeRiderHost)

            // A null owner leaves the dialog unparented, and the true flag makes it modal.
            val dialog = JDialog(null as Frame?, getMessage("userinfo"), true)
            val dialogContentPanel = JPanel(BorderLayout())
            dialogContentPanel.add(userInfoPanel, BorderLayout.CENTER)

            val buttonPanel = JPanel(BorderLayout())
            buttonPanel.border = JBUI.Borders.empty(10)

            val logoutButton = JButton(getMessage("logout"))
            // Logout runs before dispose, so the dialog stays open while logout() executes.
            logoutButton.addActionListener {
                logout()
                dialog.dispose()
            }

            buttonPanel.add(logoutButton, BorderLayout.EAST)
            dialogContentPanel.add(buttonPanel, BorderLayout.SOUTH)

            dialog.contentPane = dialogContentPanel
            // pack sizes the dialog first, so that setLocationRelativeTo(null) centres it on
            // screen at its final size.
            dialog.pack()
            dialog.setLocationRelativeTo(null)
            dialog.isResizable = false
            // Because the dialog is modal, this call blocks inside the invokeLater task until the
            // dialog is closed.
            dialog.isVisible = true
        }
    }

    override fun update(e: AnActionEvent) {
        e.presentation.text = getMessage("user_info")
    }

    override fun getActionUpdateThread(): ActionUpdateThread {
        return ActionUpdateThread.EDT
    }
}
