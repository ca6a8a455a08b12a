package com.gitlab.norvanor.common

/**
 * A knowledge base as the chat webview lists it.
 */
data class RagSelectItem(
    val path: String,
    val filePath: String,
    val inPluginList: Boolean,
    val status: String,
    val projectId: String,
    val name: String?,
    val kbType: KBType,
)
