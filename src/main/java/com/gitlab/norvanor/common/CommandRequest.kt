/*
 * A webview message pairing a command and request id with a typed payload.
 */
package com.gitlab.norvanor.common

data class CommandRequest<T>(
    val command: String,
    val requestId: String,
    val payload: T,
) : WebviewMessage()
