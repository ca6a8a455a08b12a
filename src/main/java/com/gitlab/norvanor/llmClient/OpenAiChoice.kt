/*
 * Gson-mapped choice of an OpenAI-style completion reply; processGenerateResponse reads only its
 * text, which may be absent.
 */
package com.gitlab.norvanor.llmClient

import com.google.gson.annotations.SerializedName

data class OpenAiChoice(
    @SerializedName("index")
    val index: Int,

    @SerializedName("delta")
    val delta: Delta?,

    @SerializedName("text")
    val text: String?,

    @SerializedName("finish_reason")
    val finishReason: String?,

)
