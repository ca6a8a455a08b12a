/*
 * Pairs a speaker with optional text, and can be built straight from a ChatMessage.
 */
package com.gitlab.norvanor.common

data class LLMChatMessage(val speaker: Speaker, val text: String?) {
    constructor(chat: ChatMessage) : this(chat.speaker, chat.text)
}
