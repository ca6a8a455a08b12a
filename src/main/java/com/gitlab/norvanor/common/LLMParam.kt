/*
 * Model settings for Gson, where contextWindow and thinkingEnabled use snake_case JSON names; only
 * contextWindow can be changed after construction.
 */
package com.gitlab.norvanor.common

import com.google.gson.annotations.SerializedName

data class LLMParam(
    @SerializedName("context_window")
    var contextWindow: Map<String, String>? = null,
    val name: String? = null,
    val provider: String? = null,
    val temperature: String? = null,
    @SerializedName("thinking_enabled")
    val thinkingEnabled: Boolean = false)
