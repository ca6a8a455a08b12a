/*
 * Holds the text before and after a cursor position with length caps, plus optional current-line
 * parts and injected completion text.
 */
package com.gitlab.norvanor.services.context

data class DocumentContext(
    val prefix: String,
    val suffix: String,
    val position: Int,


    val maxPrefixLength: Int,
    val maxSuffixLength: Int,
    val currentLinePrefix: String? = null,
    val currentLineSuffix: String? = null,
    val injectedCompletionText: String? = null,
    val positionWithoutInjectedCompletionText: Position? = null,
    val injectedPrefix: String? = null,
)
