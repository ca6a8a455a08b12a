/*
 * Extension message wrapping a message list, typed "chatMessages" by default.
 */
package com.gitlab.norvanor.common

data class ChatMessages(var type: String = "chatMessages",var messages: List<ChatMessage>) : ExtensionMessage()
