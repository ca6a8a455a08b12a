/*
 * Holds prompt text with its stop words and token and timeout limits; the remaining fields
 * default, with temperature at 0.0.
 */
package com.gitlab.norvanor.common

data class PromptResult(
    val text: String,
    val stopWords: List<String>,
    val maxTokensToSample: Int,
    val timeoutMs: Long,
    val prefix: String = "",
    val suffix: String = "",
    val introString: String? = null,
    val outputMaxToken: Int? = null,
    val temperature: Double? = 0.0
)
