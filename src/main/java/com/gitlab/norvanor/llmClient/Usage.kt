/*
 * Gson binds the token counts a reply reports for prompt, completion, knowledge and total.
 */
package com.gitlab.norvanor.llmClient

import com.google.gson.annotations.SerializedName

/**
 * totalTokens is read as sent and is not summed from the other counts.
 */
data class Usage(
    @SerializedName("prompt_tokens")
    val promptTokens: Int,
    @SerializedName("completion_tokens")
    val completionTokens: Int,
    @SerializedName("knowledge_tokens")
    val knowledgeTokens: Int,
    @SerializedName("total_tokens")
    val totalTokens: Int
)
