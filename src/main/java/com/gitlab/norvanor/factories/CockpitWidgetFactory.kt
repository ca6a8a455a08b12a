/*
 * Creates one status-bar widget per project and keeps it in a shared map, so a status change can
 * reach every project. updateCodeRiderStatus stores a new status only when it differs from the
 * current one, then refreshes all registered widgets later on the UI thread. getCodeRiderStatus
 * reads the same shared value.
 */
package com.gitlab.norvanor.factories

import com.gitlab.norvanor.services.CockpitWidget
import com.gitlab.norvanor.services.CodeRiderStatus
import com.gitlab.norvanor.services.codeRiderStatus
import com.intellij.openapi.application.invokeLater
import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.StatusBarWidget
import com.intellij.openapi.wm.impl.status.widget.StatusBarEditorBasedWidgetFactory

class CockpitWidgetFactory : StatusBarEditorBasedWidgetFactory() {
  override fun getId(): String = "gitlab.CockpitWidgetFactory"

  override fun getDisplayName(): String = "Cockpit"

  override fun createWidget(project: Project): StatusBarWidget {
    // Replaces any widget already held for this project, so the map keeps only the newest one.
    cockpitWidgets[project] =  CockpitWidget(project)
    return cockpitWidgets[project]!!
  }
}

internal val cockpitWidgets = mutableMapOf<Project, CockpitWidget>()
fun updateCodeRiderStatus(status: CodeRiderStatus) {
 if(codeRiderStatus != status) {
   codeRiderStatus = status;
   invokeLater {
     cockpitWidgets.values.forEach { it.refresh() };
   }
 }
}
fun getCodeRiderStatus(): CodeRiderStatus {
  return codeRiderStatus
}
