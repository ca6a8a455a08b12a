package com.gitlab.norvanor.client

/**
 * A new custom command (instruction) as the webview sends it.
 */
data class PostIdeCommandCreateRequest(
    val name: String,
    val description: String,
    val prompt: String,
)
