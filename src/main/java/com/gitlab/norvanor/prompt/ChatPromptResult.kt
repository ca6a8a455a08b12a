/*
 * Result of building a chat prompt: messages, stop words and an optional warning.
 */
package com.gitlab.norvanor.prompt

import com.gitlab.norvanor.common.LLMChatMessage

data class ChatPromptResult(
    val completionMessages: List<LLMChatMessage>,
    val stopWords: List<String>,
    val warning: String? = null
)
