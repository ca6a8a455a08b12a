package com.gitlab.norvanor.common

import com.google.gson.annotations.SerializedName

/**
 * One line of the local runtime's streamed /api/chat reply; the counts come with the last line.
 */
data class ChatResponse(
    val message: Message? = null,
    @SerializedName("total_duration") val totalDuration: Long? = null,
    @SerializedName("load_duration") val loadDuration: Long? = null,
    @SerializedName("prompt_eval_count") val promptEvalCount: Int? = null,
    @SerializedName("prompt_eval_duration") val promptEvalDuration: Long? = null,
    @SerializedName("eval_count") val evalCount: Int? = null,
    @SerializedName("eval_duration") val evalDuration: Long? = null,
)
