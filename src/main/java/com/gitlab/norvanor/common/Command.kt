/*
 * A webview command message with an id and optional untyped arguments, defaulting to null.
 */
package com.gitlab.norvanor.common

data class Command(
    val command: String,
    val id: String,
    val args: Any? = null,
) : WebviewMessage()
