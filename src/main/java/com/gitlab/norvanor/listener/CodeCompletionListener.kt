package com.gitlab.norvanor.listener

import com.gitlab.norvanor.autocomplete.PendingCompletion
import com.gitlab.norvanor.config.CockpitConfiguration
import com.gitlab.norvanor.services.CoderiderTrackClient
import com.gitlab.norvanor.services.TrackService

object CodeCompletionListener {
    fun codeCompletionAccept(inlay: PendingCompletion) {
        val completionTypes = if (CockpitConfiguration.getInstance().state.shouldDoMultiline) "multiline" else "singleline"
        val completionId = inlay.completionId
        // Approval is tracked on every accept, including repeats for the same completion; only the
        // adoption record below is guarded by the flag.
        TrackService.completionApprove(completionTypes, CockpitConfiguration.getInstance().defaultCodeCompletionModel, inlay.completionLines, inlay.completionTokens, System.currentTimeMillis(), completionId)

        // record adoption only once per completion
        if (!inlay.adopted) {
            CoderiderTrackClient.recordCodeCompletionAdopted(inlay.completionLines, CockpitConfiguration.getInstance().defaultCodeCompletionModel)
            inlay.adopted = true
        }
    }
}
