/*
 * Builds the message list sent to a chat model within a character budget derived from the model's
 * context length. A ChatPrompter resolves its model and provider when constructed. prompt then
 * puts a provider-specific preamble in head, appends the conversation to tail, and keeps as many
 * of the newest tail messages as fit after the head. head, tail and usedTokens persist on the
 * instance, so forgeChatPrompt creates a fresh prompter for each call.
 */
package com.gitlab.norvanor.prompt

import com.gitlab.norvanor.common.ChatMessage
import com.gitlab.norvanor.common.ChatModel
import com.gitlab.norvanor.common.ChatModels
import com.gitlab.norvanor.common.CustomException
import com.gitlab.norvanor.common.LLMChatMessage
import com.gitlab.norvanor.common.Message
import com.gitlab.norvanor.common.PrompterOpts
import com.gitlab.norvanor.common.Speaker
import com.gitlab.norvanor.common.getMessage
import com.gitlab.norvanor.common.getPrompt
import com.gitlab.norvanor.common.speakerToRole
import com.gitlab.norvanor.config.CockpitConfiguration
import com.gitlab.norvanor.services.getConfig

import java.util.Date
import kotlin.math.floor

class ChatPrompter(opts: PrompterOpts) {
    /**
     * Init always overwrites these starting values with the looked-up model and the limit derived
     * from it.
     */
    var model: ChatModel = ChatModel(key="localmistral:v0.2", name="Mistrial", contextLength=7)
    private var tokenLimit: Int = 38400
    private var usedTokens: Int = 0  // Character count used as an estimate of the tokens already taken
    val head: MutableList<LLMChatMessage> = mutableListOf()
    val tail: MutableList<LLMChatMessage> = mutableListOf()
    val provider: String = getProvider(opts.modelKey)
    var thinking: Boolean = opts.modelKey.contains("thinking")

    init {
        model = ChatModels.model(opts.modelKey)
            ?: throw IllegalArgumentException("ChatPrompter: invalid model key:" + opts.modelKey)
        // Scales the context length by 3.15 and rounds down, so a contextLength of 8000 gives
        // 25200; the budget is compared against character counts from countTokens.
        tokenLimit = floor(3.15 * (model.contextLength)).toInt()
    }

    fun prompt(msgs: List<ChatMessage>): ChatPromptResult {
        if (msgs.isEmpty()) throw CustomException("Prompter: no messages")
        val lastMsg = msgs.last()
        if (lastMsg.speaker != Speaker.human) {
            throw CustomException("Prompter: last message is not from human, got ${lastMsg.speaker}")
        }
        // Thinking models from the deepseek provider get no preamble; every other combination adds
        // one to both head and usedTokens.
        if (!thinking || provider != "deepseek") {
            val preamble = getPreamble(provider)
            usedTokens += countLLMChatMessageTokens(preamble)
            this.head.addAll(preamble)
        }

        // Only the preamble feeds usedTokens, so this check fires when the preamble alone exceeds
        // the budget.
        if (usedTokens > tokenLimit) {
            val message = getMessage("prompt.token.history.limitation.warning").format("${usedTokens}/${tokenLimit}")
            throw CustomException(message)
        }

        this.tail.addAll(msgs.map { LLMChatMessage(it) })
        val result: MutableList<LLMChatMessage> = mutableListOf()
        result.addAll(head)
        val headTokens = countLLMChatMessageTokens(head)
        val availableTokens = tokenLimit - headTokens

        // The newest message must fit strictly after the head: with a limit of 100, a 60-character
        // head and a 40-character message leave 0, and the call throws.
        if (availableTokens - countTokens(lastMsg.text ?: "") <= 0) {
            val message = getMessage("prompt.token.history.limitation.warning")
                .format("${headTokens + countTokens(lastMsg.text ?: "")}/${tokenLimit}")
            throw CustomException(message)
        }
        // If tail messages exceed available tokens, remove oldest messages until tail can fit.
        val truncatedTail = truncateMessagesToFitTokenLimit(tail, availableTokens)
        result.addAll(truncatedTail)
        // Stop words are always empty here, and this path sets no warning.
        return ChatPromptResult(result, emptyList())
    }

    /**
     * Keeps the most recent messages whose total tokens fit within tokenLimit, dropping the older ones.
     */
    private fun truncateMessagesToFitTokenLimit(
        messages: List<LLMChatMessage>,
        tokenLimit: Int
    ): List<LLMChatMessage> {
        val result: MutableList<LLMChatMessage> = mutableListOf()
        var currentTokens = 0
        // Start from the end (most recent messages) first
        for (i in messages.indices.reversed()) {
            val message = messages[i]
            val messageTokens = countLLMChatMessageTokens(listOf(message))
            // The loop stops at the first message that does not fit rather than skipping it, so
            // older, smaller messages are dropped as well: with a limit of 10 and lengths 2, 5 and
            // 8 (oldest first), only the 8 is kept.
            if (currentTokens + messageTokens > tokenLimit) {
                break
            }
            result.add(0, message)  // Add to front to maintain original order
            currentTokens += messageTokens
        }
        return result
    }

    fun getPreamble(provider: String): List<LLMChatMessage> {
        val defaultPreamble = getPrompt("prompt.default.preamble").format(provider)
        val defaultAnswer = getPrompt("prompt.default.answer")
        val config = getConfig()
        // Date().toString() renders the current time in the JVM's default time zone.
        val timeInfo = getPrompt("prompt.default.time.info").format(Date().toString())
        // Keys containing "mistral" get the instructions as a human turn followed by a canned
        // assistant reply; other models get one system message that also carries the
        // response-format prompt.
        return if (model.key.contains("mistral")) {
            listOf(
                LLMChatMessage(
                    speaker = Speaker.human,
                    text = "$defaultPreamble\n$timeInfo\n${config.chat.instruction}"
                ),
                LLMChatMessage(
                    speaker = Speaker.assistant,
                    text = defaultAnswer
                )
            )
        } else {
            listOf(
                LLMChatMessage(
                    Speaker.system,
                    "$defaultPreamble " +
                            getPrompt("prompt.default.response.format") + "\n" +
                            "$timeInfo\n${config.chat.instruction}"
                )
            )
        }
    }

    private fun countLLMChatMessageTokens(msgs: List<LLMChatMessage>): Int {
        // Messages with null text count as zero.
        return msgs.sumOf { it.text?.let { it1 -> countTokens(it1) } ?: 0 }
    }

    private fun countTokens(msgs: List<ChatMessage>): Int {
        return msgs.sumOf { it.text?.let { it1 -> countTokens(it1) } ?: 0 }
    }

    private fun countTokens(input: String): Int {
        // Every budget in this class is therefore a character count, tokenLimit included.
        return input.length  // For simplicity, assume a fixed token-to-character ratio
    }
}

fun forgeChatPrompt(msgs: List<ChatMessage>, opts: PrompterOpts): ChatPromptResult {
    return ChatPrompter(opts).prompt(msgs)
}

/**
 * The provider comes from the configured LLM parameters for the key, with a fixed fallback name
 * when no provider is configured.
 */
fun getProvider(modelKey: String): String = CockpitConfiguration.getInstance().getLLMParam(modelKey)?.provider
    ?: "CodeRiderAi"

/**
 * The chat preamble for a model key, as request messages.
 */
fun getPreamble(chatModel: String): List<Message> = ChatPrompter(PrompterOpts(chatModel))
    .let { p -> p.getPreamble(p.provider) }.map { Message(speakerToRole(it.speaker), it.text ?: "") }
