package com.gitlab.norvanor.services

import com.gitlab.norvanor.chat.ChatHandler
import com.gitlab.norvanor.common.Conversation
import com.gitlab.norvanor.config.ConversationStorage
import com.intellij.openapi.project.Project

/**
 * The chat history as the page manages it, over the stored conversations.
 */
object ConversationService {

    fun getConversation(id: String): Conversation? = ConversationStorage.getInstance().getConversation(id)

    /**
     * A project whose active conversation is deleted gets a fresh one on its next access.
     */
    fun deleteConversation(id: String) {
        ConversationStorage.getInstance().removeConversation(id)
        ChatHandler.conversations.values.removeIf { it.conversationId == id }
    }

    fun cleanAllConversations() {
        ConversationStorage.getInstance().removeAll()
        ChatHandler.conversations.clear()
    }

    fun updateConversationTitle(id: String, title: String, project: Project) {
        ChatHandler.updateConversation(id, title)
    }

    /**
     * Newest first, without the messages.
     */
    fun getConversationListPayload(): List<Map<String, Any>> =
        ConversationStorage.getInstance().getConversations().values
            .sortedByDescending { maxOf(it.createdAt, it.updatedAt) }
            .map {
                mapOf(
                    "conversationId" to it.conversationId,
                    "title" to it.title,
                    "model" to it.model,
                    "createdAt" to it.createdAt,
                    "updatedAt" to it.updatedAt,
                )
            }
}
