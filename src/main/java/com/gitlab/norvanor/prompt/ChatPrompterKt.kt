@file:JvmName("ChatPrompterKt")

package com.gitlab.norvanor.prompt

import com.gitlab.norvanor.common.ChatMessage
import com.gitlab.norvanor.common.Message
import com.gitlab.norvanor.common.PrompterOpts
import com.gitlab.norvanor.common.speakerToRole
import com.gitlab.norvanor.config.CockpitConfiguration

/**
 * Builds a new prompter on every call, so head, tail and usedTokens start empty each time.
 */
fun forgeChatPrompt(msgs: List<ChatMessage>, opts: PrompterOpts): ChatPromptResult {
    return ChatPrompter(opts).prompt(msgs)
}

/**
 * Falls back to "CodeRiderAi" when the key has no parameters or no provider.
 */
fun getProvider(modelKey: String): String = CockpitConfiguration.getInstance().getLLMParam(modelKey)?.provider
    ?: "CodeRiderAi"

/**
 * The chat preamble for a model key, as request messages.
 */
fun getPreamble(chatModel: String): List<Message> = ChatPrompter(PrompterOpts(chatModel))
    .let { p -> p.getPreamble(p.provider) }.map { Message(speakerToRole(it.speaker), it.text ?: "") }
