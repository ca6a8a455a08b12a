/*
 * Holds one streamed chat delta parsed by Gson, mapping the snake_case JSON fields tool_calls and
 * reasoning_content, which are optional and default to null.
 */
package com.gitlab.norvanor.llmClient

import com.google.gson.JsonElement
import com.google.gson.annotations.SerializedName

data class Delta(
    @SerializedName("role")
    val role: String,
    @SerializedName("content")
    val content: String,
    @SerializedName("tool_calls")
    val toolCalls: List<JsonElement>? = null,
    @SerializedName("reasoning_content")
    val reasoningContent: String? = null
)
