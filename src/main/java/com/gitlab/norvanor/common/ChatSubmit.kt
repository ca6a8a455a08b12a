/*
 * A WebviewMessage carrying a chat payload, with command defaulting to "chatSubmit".
 */
package com.gitlab.norvanor.common

data class ChatSubmit(
    val command: String = "chatSubmit",
    val payload: ChatPayload,
) : WebviewMessage()
