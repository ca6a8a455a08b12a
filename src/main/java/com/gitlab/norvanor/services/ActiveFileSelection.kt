package com.gitlab.norvanor.services

/**
 * The selected lines of the active file, as the page asks for them with getActiveFileSelection.
 */
data class ActiveFileSelection(
    val startLine: Int,
    val endLine: Int,
    val filePath: String,
    val content: String,
    val relativePath: String,
)
