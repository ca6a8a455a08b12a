package com.gitlab.norvanor.common

/**
 * The file now shown in the editor. The snake_case names are the JSON keys.
 */
data class TextDocumentVisibleChangedEvent(
    val command: String,
    val document: String,
    val document_content: String,
    val document_relative_path: String,
) : ExtensionMessage()
