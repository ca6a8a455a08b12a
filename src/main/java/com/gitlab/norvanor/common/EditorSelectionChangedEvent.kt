package com.gitlab.norvanor.common

/**
 * The text selected in the editor, with its lines and file.
 */
data class EditorSelectionChangedEvent(
    val command: String,
    val startLine: Int,
    val endLine: Int,
    val filePath: String,
    val content: String,
    val relativePath: String,
) : ExtensionMessage()
