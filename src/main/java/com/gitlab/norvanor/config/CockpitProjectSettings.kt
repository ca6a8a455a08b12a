/*
 * Keeps one ProjectSettings object for each project; the platform writes it out through getState
 * when saving and hands the stored values back through loadState, and callers reach it through
 * getInstance.
 */
package com.gitlab.norvanor.config

import com.intellij.openapi.components.PersistentStateComponent
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.State
import com.intellij.openapi.components.Storage
import com.intellij.openapi.project.Project

@State(name = "CoderiderProjectSettings", storages = [Storage("CoderiderProjectSettings.xml")])
@Service(Service.Level.PROJECT)
class CockpitProjectSettings: PersistentStateComponent<ProjectSettings> {

    private var projectSettings: ProjectSettings = ProjectSettings()

    override fun getState(): ProjectSettings {
        return projectSettings
    }

    override fun loadState(state: ProjectSettings) {
        // The object is replaced outright, so any reference taken earlier from getState keeps the
        // old values.
        this.projectSettings = state
    }

    companion object {
        fun getInstance(project: Project): CockpitProjectSettings {
            return project.getService(CockpitProjectSettings::class.java)
        }
    }
}
