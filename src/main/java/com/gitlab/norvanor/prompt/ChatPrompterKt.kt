@file:JvmName("ChatPrompterKt")

package com.gitlab.norvanor.prompt

import com.gitlab.norvanor.common.ChatMessage
import com.gitlab.norvanor.common.PrompterOpts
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
