package com.gitlab.norvanor.common

/**
 * A chat: its messages by msgId form a tree, and currentNode is the message the next one follows.
 */
data class Conversation(
    val conversationId: String,
    val createdAt: Long,
    var updatedAt: Long,
    var model: String,
    val messages: MutableMap<String, ChatMessage>,
    var title: String,
    val filePath: String? = null,
    val fileName: String? = null,
    var currentNode: String? = null,
) {
    fun isLocal(): Boolean = model.startsWith("local")
}
