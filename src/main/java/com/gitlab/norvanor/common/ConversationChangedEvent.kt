package com.gitlab.norvanor.common

/**
 * Tells the webview that the stored conversations changed, so it reloads its history list.
 */
data class ConversationChangedEvent(val type: String = "conversationChanged") : ExtensionMessage()
