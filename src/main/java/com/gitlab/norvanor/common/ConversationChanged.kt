/*
 * A webview message saying conversationId was set or deleted, or that all conversations were
 * cleared.
 */
package com.gitlab.norvanor.common

data class ConversationChanged(
    val command: String = "conversationChanged",
    val event: ConversationChangedType,
    val conversationId: String,
) : WebviewMessage()
