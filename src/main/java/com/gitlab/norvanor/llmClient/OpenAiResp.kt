/*
 * Holds a Gson-parsed completion reply's id, token usage and choices; each stays null when its key
 * is absent.
 */
package com.gitlab.norvanor.llmClient

import com.google.gson.annotations.SerializedName

data class OpenAiResp(
    @SerializedName("id")
    val id: String?,
    @SerializedName("usage")
    val usage: Usage?,
    @SerializedName("choices")
    val choices: List<OpenAiChoice>?
)
