package com.gitlab.norvanor.autocomplete

import com.gitlab.norvanor.common.Logger
import com.gitlab.norvanor.factories.updateCodeRiderStatus
import com.gitlab.norvanor.services.CodeRiderStatus
import com.intellij.openapi.components.service
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private val logger = Logger.getInstance("launchAutoCompletion")

internal suspend fun triggerAutoCompletion(request: AutoCompletionRequest) {
    // Runs the completion off the caller's thread, on the Default dispatcher.
    withContext(Dispatchers.Default) {
        try {
            request.editor.project?.service<AutocompleteService>()?.triggerCompletion(
                request.editor,
                request.psiFile,
                shouldDoMultiline = request.shouldDoMultiline,
                shouldDoEnhance = request.shouldDoEnhance
            )
        } catch (e: Exception) {

            // Any failure resets the status to LOGGED_IN and is logged only at debug level, never
            // rethrown.
            updateCodeRiderStatus(CodeRiderStatus.LOGGED_IN)
            logger.debug("Error triggering completion: ${e.message}", e)
        }
    }
}
