/*
 * Reports an accepted inline completion. Every acceptance sends an approval event with the mode,
 * model, line and token counts, current time and id. The adoption record is sent only the first
 * time for each completion object.
 */
package com.gitlab.norvanor.listener

import com.gitlab.norvanor.autocomplete.PendingCompletion
import com.gitlab.norvanor.config.CockpitConfiguration
import com.gitlab.norvanor.services.CoderiderTrackClient
import com.gitlab.norvanor.services.TrackService

object CodeCompletionListener {
    fun codeCompletionAccept(completion: PendingCompletion) {
        // The mode comes from the setting at the time of acceptance, not from how the completion
        // was produced.
        val completionType = if (CockpitConfiguration.getInstance().state.shouldDoMultiline) "multiline" else "singleline"
        val completionId = completion.completionId
        TrackService.completionApprove(completionType, CockpitConfiguration.getInstance().defaultCodeCompletionModel, completion.completionLines, completion.completionTokens, System.currentTimeMillis(), completionId)

        // record adoption only once per completion
        if (!completion.adopted) {
            CoderiderTrackClient.recordCodeCompletionAdopted(completion.completionLines, CockpitConfiguration.getInstance().defaultCodeCompletionModel)
            completion.adopted = true
        }
    }
}
