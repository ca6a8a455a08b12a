/*
 * Records a usage event for the submitted command, then passes the payload to ChatHandler, showing
 * any failure's message as a chat error.
 */
package com.gitlab.norvanor.services

import com.gitlab.norvanor.chat.ChatHandler
import com.gitlab.norvanor.common.ChatSubmit
import com.intellij.openapi.project.Project

fun submitChatCommand(project: Project, chatSubmit: ChatSubmit) {
    val conv = ChatHandler.getConversation(project)
    // A null command type is counted as "chat".
    CoderiderTrackClient.recordCommandUsage(chatSubmit.payload.commandType ?: "chat", conv.model)
    try {
        ChatHandler.handleChatSubmit(project, chatSubmit.payload)
    } catch (e: Throwable) {
        // Throwables without a message are only printed.
        e.message?.let {
            ChatHandler.insertError(project, it)
        }
        e.printStackTrace()
    }
}
