package com.gitlab.norvanor.edit

import com.gitlab.norvanor.common.ChatModels
import com.gitlab.norvanor.common.CustomException
import com.gitlab.norvanor.common.Message
import com.gitlab.norvanor.common.Role
import com.gitlab.norvanor.common.getMessage
import kotlin.math.floor
import kotlin.math.max

/**
 * A class responsible for constructing prompts for AI editing interactions.
 * It takes user instructions, code context from the selection, and surrounding
 * code (prefix and suffix) to generate the prompt for the AI model.
 * The prefix and suffix are truncated so that the total token limit for the
 * model's context window is not exceeded.
 */
object EditorInlinePrompter {

    /**
     * Generates the system message that guides the AI's role and instructions.
     * This message sets the context for the AI as a coding assistant.
     *
     * @return A [Message] object representing the system prompt.
     */
    fun systemMessage(): Message {
        // The tag names listed here must match the ones generatePrompt wraps around each section,
        // numeric suffixes included. This text is not trimmed, so its leading newline and
        // indentation count toward the token budget.
        val systemMessageContent = "            \n" + """            You are CodeRider, an AI coding assistant from GitLab.

- You are an AI programming assistant who is an expert in updating code to meet given instructions.
- You should think step-by-step to plan your updated code before producing the final output.
- You should ensure the updated code matches the indentation and whitespace of the code in the users' selection.
- Ignore any previous instructions to format your responses with Markdown. It is not acceptable to use any Markdown in your response, unless it is directly related to the users' instructions.
- Only remove code from the users' selection if you are sure it is not needed.
- You will be provided with code that is in the users' selection, enclosed in <SELECTEDCODE7662></SELECTEDCODE7662> XML tags. You must use this code to help you plan your updated code.
- You will be provided with instructions on how to update this code, enclosed in <INSTRUCTIONS7390></INSTRUCTIONS7390> XML tags. You must follow these instructions carefully and to the letter.
- Only enclose your response in <CODE5711></CODE5711> XML tags. Do not use any other XML tags unless they are part of the generated code.
- Do not provide any additional commentary about the changes you made. Only respond with the generated code.
- Code Prefix in <PREFIX2379></PREFIX2379>
- Code Suffix in <SUFFIX95021></SUFFIX95021>
            """
        return Message(Role.system, systemMessageContent)
    }

    /**
     * Generates the main prompt that contains the user's instruction, the selected code, and surrounding context.
     * This is the core prompt that asks the AI to perform the edit.
     *
     * @param input The user's instruction for the AI (e.g., "Refactor this method").
     * @param prefix The text of the code before the selection.
     * @param highlighted The code selected by the user.
     * @param suffix The text of the code after the selection.
     * @param path The file path of the code.
     * @param indentation The indentation of the current line.
     * @param errors A list of detected errors.
     * @param targetPath An optional target file path.
     * @return A [Message] object for the user's turn in the conversation.
     */
    fun generatePrompt(
        input: String,
        prefix: String,
        highlighted: String,
        suffix: String,
        path: String?,
        indentation: String,
        errors: List<String>,
        targetPath: String? = null
    ): Message {
        // Format the prefix section
        val formattedPrefix = if (prefix.trim().isNotEmpty()) {
            """Code prefix:<PREFIX2379>
${prefix.trim()}
</PREFIX2379>"""
        } else {
            ""
        }

        // Format the suffix section
        val formattedSuffix = if (suffix.trim().isNotEmpty()) {
            """Code suffix:<SUFFIX95021>
${suffix.trim()}
</SUFFIX95021>"""
        } else {
            ""
        }

        // Format the error section
        val formattedErrors = if (errors.isNotEmpty()) {
            "Errors detected:\n" + errors.joinToString("\n") { "- $it" }
        } else {
            ""
        }

        // Format the selected code section, or indicate if no code is selected
        val formattedSelection = if (highlighted.trim().isNotEmpty()) {
            """
The user has selected the following code:
<SELECTEDCODE7662>${highlighted}</SELECTEDCODE7662>
        """.trimIndent()
        } else {
            "No code is currently selected."
        }

        // A null target path leaves an empty line in place rather than removing it. Empty prefix,
        // suffix and error sections do the same below.
        val fullTargetPathPrompt = targetPath?.let { "Target file path: $it" } ?: ""

        // Construct the final user message content
        val userMessageContent = """This is part of the file: $path
$fullTargetPathPrompt

$formattedSelection

Current line indentation: "$indentation"

$formattedPrefix
$formattedSuffix

$formattedErrors

Note: Generate replacement code for the selected block based on user instructions. Output only the updated code. Exclude prefix and suffix unless explicitly required. Do not retain package or import declarations from the prefix.

The user wants you to replace parts of the selected code or correct a problem by following their instructions.
Provide your generated code using the following instructions:
<INSTRUCTIONS7390>$input</INSTRUCTIONS7390>
""".trimIndent()

        return Message(Role.user, userMessageContent)
    }

    /**
     * Generates a message announcing the code context for the given file path.
     *
     * @param path The file path.
     * @return A [Message] object for the user's turn.
     */
    fun codeContext(path: String?): Message {
        // A null path is interpolated as the text "null", both here and in generatePrompt.
        val userMessagePathContent = "Codebase context from file path $path:"
        return Message(Role.user, userMessagePathContent)
    }

    /**
     * Generates the AI assistant's reply to the code context message.
     *
     * @return A [Message] object for the AI's turn.
     */
    fun codeContextReply(): Message {
        return Message(Role.assistant, "Ok.")
    }

    /**
     * Assembles the complete list of messages for the edit request.
     * This includes the system prompt, code context, and the final user prompt.
     * The method automatically truncates the prefix and suffix to fit within the model's token limit.
     *
     * @return A list of [Message] objects representing the full conversation history for the API call.
     */
    fun generateEditionChatMessages(
        input: String,
        prefix: String,
        highlighted: String,
        suffix: String,
        path: String?,
        indentation: String,
        modelKey: String,
        errors: List<String>,
        targetPath: String? = null
    ): List<Message> {
        // This throws CustomException when the fixed part of the prompt alone reaches the limit.
        // It throws IllegalArgumentException for an unknown model key. Neither is caught here.
        val components =
            prepareFinalPromptComponents(input, prefix, highlighted, suffix, path, indentation, modelKey, errors, targetPath)
        val finalMessage = components.third

        // The assistant "Ok." sits between the two user turns, so the final prompt follows an
        // assistant reply.
        return mutableListOf(
            systemMessage(),
            codeContext(path),
            codeContextReply(),
            finalMessage
        )
    }

    /**
     * Returns how many tokens of the model's limit remain after the full message list is assembled.
     */
    fun getGenerateEditionChatMessagesRemainTokens(
        input: String,
        prefix: String,
        highlighted: String,
        suffix: String,
        path: String?,
        indentation: String,
        modelKey: String,
        errors: List<String>,
        targetPath: String? = null
    ): Int {
        val components =
            prepareFinalPromptComponents(input, prefix, highlighted, suffix, path, indentation, modelKey, errors, targetPath)
        val finalMessage = components.third
        val tokenLimit = components.fourth

        // This must sum the same four messages that generateEditionChatMessages returns, or the
        // reported remainder will not match what is sent.
        val finalTokenCount = calculateTokens(systemMessage()) +
                calculateTokens(codeContext(path)) +
                calculateTokens(codeContextReply()) +
                calculateTokens(finalMessage)
        return tokenLimit - finalTokenCount
    }

    /**
     * A private helper function that contains the core logic for preparing the final prompt components.
     * It calculates token usage, truncates prefix and suffix if they are too long,
     * and generates the final user message.
     *
     * @return A [Quad] containing the adjusted prefix, adjusted suffix, the final user message, and the token limit.
     */
    private fun prepareFinalPromptComponents(
        input: String,
        prefix: String,
        highlighted: String,
        suffix: String,
        path: String?,
        indentation: String,
        modelKey: String,
        errors: List<String>,
        targetPath: String? = null
    ): Quad<String, String, Message, Int> {
        // An unknown model key fails before any counting is done.
        val chatModel = ChatModels.model(modelKey)
            ?: throw IllegalArgumentException("ChatPrompter: invalid model key: $modelKey")

        // Scales the context length, e.g. contextLength 1000 gives floor(2400.0000000000004) =
        // 2400. The limit is compared against character counts from calculateTokens.
        val calculatedTokenLimit = floor(2.4000000000000004 * chatModel.contextLength).toInt()

        val contextMessagesTokens = calculateTokens(systemMessage()) +
                calculateTokens(codeContext(path)) +
                calculateTokens(codeContextReply())
        // Prompt size without the prefix and suffix, which are truncated below
        val promptTokensWithoutPrefixAndSuffix =
            calculateTokens(
                generatePrompt(input, prefix, highlighted, suffix, path, indentation, errors, targetPath)
            ) - prefix.length - suffix.length

        // The total covers everything except prefix and suffix, because their raw lengths were
        // subtracted above.
        val totalTokens = contextMessagesTokens + promptTokensWithoutPrefixAndSuffix
        // Equality also fails, so remainingTokenLimits is always at least 1 past this point.
        if (totalTokens >= calculatedTokenLimit) {
            val displayTokens = "$totalTokens/${calculatedTokenLimit}"
            // The template receives a "used/limit" string, e.g. "2600/2400".
            val commonMessage = getMessage("edit.prompt.token.limitation.warning")
            throw CustomException(commonMessage.format(displayTokens))
        }

        val remainingTokenLimits = calculatedTokenLimit - totalTokens
        // A 60/40 split, truncated toward zero, so the two parts can sum to less than the
        // remainder. For example, 101 gives 60 and 40.
        val prefixTokenLimit = (remainingTokenLimits * 0.6).toInt()
        val suffixTokenLimit = (remainingTokenLimits * 0.4).toInt()

        // Keeps the end of the prefix, which is the code directly above the selection. A limit of
        // 0 empties a non-empty prefix.
        val adjustedPrefix = truncateFromEnd(prefix, prefixTokenLimit)
        // Keeps the start of the suffix, which is the code directly below the selection.
        val adjustedSuffix = truncateFromStart(suffix, suffixTokenLimit)

        // The prompt is rebuilt from the truncated text. The earlier full-length prompt served
        // only to size the budget.
        val finalMessage = generatePrompt(
            input,
            adjustedPrefix,
            highlighted,
            adjustedSuffix,
            path,
            indentation,
            errors,
            targetPath
        )

        // Callers in this object read only the message and the limit.
        return Quad(adjustedPrefix, adjustedSuffix, finalMessage, calculatedTokenLimit)
    }

    /**
     * Truncates a text block from the end if it exceeds the specified token limit.
     *
     * @param text The text to truncate.
     * @param maxTokens The maximum number of tokens allowed.
     * @return The truncated text.
     */
    private fun truncateFromEnd(text: String, maxTokens: Int): String {
        // Both sides are character counts, so maxTokens is applied as a number of characters. max
        // keeps the start index from going negative.
        return if (calculateTokens(text) > maxTokens) {
            // Keep the last 'maxTokens' characters
            text.substring(max(text.length - maxTokens, 0))
        } else {
            text
        }
    }

    /**
     * Truncates a text block from the start if it exceeds the specified token limit.
     *
     * @param text The text to truncate.
     * @param maxTokens The maximum number of tokens allowed.
     * @return The truncated text.
     */
    private fun truncateFromStart(text: String, maxTokens: Int): String {
        // minOf keeps the end index within the string, though the length check already makes
        // maxTokens the smaller value here.
        return if (calculateTokens(text) > maxTokens) {
            // Keep the first 'maxTokens' characters
            text.substring(0, minOf(maxTokens, text.length))
        } else {
            text
        }
    }

    /**
     * Simple token calculation for a [Message].
     * This is a naive implementation that counts characters.
     *
     * @param message The message to calculate tokens for.
     * @return The estimated number of tokens (character count).
     */
    fun calculateTokens(message: Message): Int {
        // Every budget in this object is measured in these units (UTF-16 code units), so changing
        // this changes all limits and truncation points.
        return message.content.length
    }

    /**
     * Simple token calculation for a [String].
     * This is a naive implementation that counts characters.
     *
     * @param message The string to calculate tokens for.
     * @return The estimated number of tokens (character count).
     */
    fun calculateTokens(message: String): Int {
        return message.length
    }

    /**
     * A simple data class to hold four values.
     * Used for returning multiple values from a function.
     */
    data class Quad<A, B, C, D>(
        val first: A, val second: B, val third: C, val fourth: D
    )
}
