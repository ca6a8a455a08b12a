package com.gitlab.norvanor.factories

import com.gitlab.norvanor.services.CockpitWidget
import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.StatusBarWidget
import com.intellij.openapi.wm.impl.status.widget.StatusBarEditorBasedWidgetFactory

class CockpitWidgetFactory : StatusBarEditorBasedWidgetFactory() {
  override fun getId(): String = "gitlab.CockpitWidgetFactory"

  override fun getDisplayName(): String = "Cockpit"

  override fun createWidget(project: Project): StatusBarWidget {
    // Each call replaces any earlier widget for this project, so later refreshes reach only the
    // newest instance.
    cockpitWidgets[project] =  CockpitWidget(project)
    return cockpitWidgets[project]!!
  }
}
