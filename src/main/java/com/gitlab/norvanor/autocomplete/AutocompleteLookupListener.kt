package com.gitlab.norvanor.autocomplete

import com.intellij.codeInsight.lookup.Lookup
import com.intellij.codeInsight.lookup.LookupManagerListener
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project

/**
 * Hides the shown completion while the IDE's completion popup is open and shows it again when the
 * popup closes.
 */
@Service(Service.Level.PROJECT)
class AutocompleteLookupListener(private val project: Project) : LookupManagerListener {
    init {
        project.messageBus.connect().subscribe(LookupManagerListener.TOPIC, this)
    }

    override fun activeLookupChanged(oldLookup: Lookup?, newLookup: Lookup?) {
        val service = project.service<AutocompleteService>()
        if (newLookup != null) service.hideCompletions(newLookup.editor) else service.refreshPending()
    }
}
