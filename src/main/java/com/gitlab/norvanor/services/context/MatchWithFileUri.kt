/*
 * Pairs a URI and a numeric score with matched content and its start and end lines.
 */
package com.gitlab.norvanor.services.context

data class MatchWithFileUri (
    val uri: String,
    val score: Double,
    val content: String,
    val startLine: Int,
    val endLine: Int
)
