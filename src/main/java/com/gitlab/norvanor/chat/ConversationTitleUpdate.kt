/*
 * Asks the conversation's chat model for a short title based on the last display text, then stores
 * that title through ChatHandler.updateConversation. The model string is split at its first slash:
 * the part before it picks the client, and the part after it is the model name sent in the
 * request. Failures, whether thrown while building the request or reported through onError, fall
 * back to the last display text or to an empty string.
 */
package com.gitlab.norvanor.chat

import com.gitlab.norvanor.common.Conversation
import com.gitlab.norvanor.common.Message
import com.gitlab.norvanor.common.Role
import com.gitlab.norvanor.common.getPrompt
import com.gitlab.norvanor.config.CockpitConfiguration
import com.gitlab.norvanor.services.GenerationCallbacks
import com.gitlab.norvanor.utils.ChatParameters

class ConversationTitleUpdate(private val conversation: Conversation, private val lastDisplayText: String?) {

    fun execute() {
        try {
            val callbacks = object : GenerationCallbacks {
                // Overwritten by every streamed chunk, then replaced with the sanitized final text
                // when the reply completes.
                private var newTitle: String = ""

                override fun onChange(text: String, reasonText: String?) {
                    newTitle = text
                }

                override fun onComplete(text: String?, reasonText: String?) {
                    // A reply of "Fix login" in quotes becomes Fix login without them; a reply of
                    // just two quotes, or no text at all, falls back to lastDisplayText and then
                    // to an empty string.
                    newTitle = text.sanitizeTitle() ?: lastDisplayText ?: ""
                    ChatHandler.updateConversation(conversation.conversationId, newTitle)
                }

                override fun onError(error: Throwable) {
                    error.printStackTrace()
                    val fallbackTitle = lastDisplayText ?: ""
                    ChatHandler.updateConversation(conversation.conversationId, fallbackTitle)
                }

                override fun onSensitive() { }

                private fun String?.sanitizeTitle(): String? {
                    val str = this ?: return null
                    return str.removeSurrounding("\"")
                        .takeIf { it.isNotEmpty() }
                }
            }
            val model = CockpitConfiguration.getInstance().getExistsChatModel(conversation.model)
            val client = ChatHandler.getLLMClient(model.substringBefore("/"))

            // The title request reuses the model's preamble and appends one user message, built by
            // formatting the title prompt with lastDisplayText.
            val messages = ChatHandler.buildPreamble(model).apply {
                add(Message(Role.user, getPrompt("prompt.generate.title").format(lastDisplayText)))
            }

            val chatParameters = ChatParameters(
                model = model.substringAfter("/"),
                messages = messages,
                modelWithModelType = model
            )

            client.chat(
                chatParameters,
                callbacks
            )
        } catch (t: Throwable) {
            t.printStackTrace()
            ChatHandler.updateConversation(conversation.conversationId, lastDisplayText ?: "")
        }
    }
}
