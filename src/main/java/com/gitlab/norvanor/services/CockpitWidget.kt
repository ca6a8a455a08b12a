package com.gitlab.norvanor.services

import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.popup.JBPopup
import com.intellij.openapi.wm.StatusBar
import com.intellij.openapi.wm.StatusBarWidget

/**
 * The status bar entry: shows codeRiderStatus, and on click offers login or logout
 * (createActionPopup).
 */
class CockpitWidget(private val project: Project) : StatusBarWidget, StatusBarWidget.MultipleTextValuesPresentation {
    private var statusBar: StatusBar? = null

    override fun ID(): String = "gitlab.CockpitWidget"

    override fun getPresentation(): StatusBarWidget.WidgetPresentation = this

    override fun install(statusBar: StatusBar) {
        this.statusBar = statusBar
    }

    override fun getSelectedValue(): String = "CodeRider: ${codeRiderStatus.name}"

    override fun getTooltipText(): String = "CodeRider"

    override fun getPopup(): JBPopup =
        createActionPopup(DataContext { if (it == CommonDataKeys.PROJECT.name) project else null })

    /**
     * Called on the UI thread when the status changes.
     */
    fun refresh() {
        statusBar?.updateWidget(ID())
    }
}
