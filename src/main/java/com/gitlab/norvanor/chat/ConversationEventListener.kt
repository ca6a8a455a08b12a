/*
 * Callbacks notified when a conversation is added, updated or deleted.
 */
package com.gitlab.norvanor.chat

import com.gitlab.norvanor.common.Conversation

interface ConversationEventListener {
	fun onAdd(conv: Conversation)
	fun onUpdate(conv: Conversation)
	fun onDelete(conv: Conversation)
}
