/*
 * Pairs generated text with its metrics, and either one may be null.
 */
package com.gitlab.norvanor.common

data class GenerateResult(
    val text: String?,
    val metrics: GenerateMetrics?
)
