package com.gitlab.norvanor.common

import com.google.gson.annotations.SerializedName

/**
 * Body of a chat (messages) or completion (prompt) request; Gson leaves out the null fields.
 */
data class ChatRequest(
    val model: String,
    val messages: List<Message>? = null,
    val prompt: String? = null,
    var stream: Boolean? = null,
    val temperature: Double? = null,
    val kbId: String? = null,
    val extra: ExtraParameters? = null,
    @SerializedName("stream_options")
    val streamOptions: StreamOptions? = null,
    @SerializedName("max_tokens")
    val outputMaxToken: Int? = null,
    val stop: List<String>? = null,
    val num_predict: Int? = null,
)
