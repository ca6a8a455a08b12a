/*
 * Shows a modal dialog with an information icon, the given message and the localized "tips" title.
 */
package com.gitlab.norvanor.toolWindow

import com.gitlab.norvanor.common.getMessage
import com.intellij.openapi.ui.Messages

object WarningDialog {
    fun showWarningMessage(warningMessage: String?) {
        Messages.showMessageDialog(
            warningMessage,
            getMessage("tips"),
            Messages.getInformationIcon()
        )
    }
}
