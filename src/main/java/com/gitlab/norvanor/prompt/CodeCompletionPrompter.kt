package com.gitlab.norvanor.prompt

import com.gitlab.norvanor.common.PromptResult
import com.gitlab.norvanor.common.PrompterOpts
import com.gitlab.norvanor.services.context.getContextPrompt
import com.gitlab.norvanor.services.context.getIntroString
import com.gitlab.norvanor.services.context.getLanguageConfig
import com.gitlab.norvanor.services.context.tokensToChars

/**
 * Builds the fill-in-the-middle prompt of a code completion: the context snippets from other files,
 * then the text before and after the caret, cut to the token limit, in the model's FIM format.
 */
object CodeCompletionPrompter {
    private const val TIMEOUT_MS = 10000L

    fun prompt(opts: PrompterOpts): PromptResult {
        val languageId = opts.languageId ?: ""
        val provider = getProvider(opts.modelKey)
        val snippets = opts.context.orEmpty().map { getContextPrompt(it.uri, it.content, languageId, opts.modelKey, provider) }
        val intro = if (snippets.isEmpty()) null
        else getIntroString(snippets, getLanguageConfig(languageId), opts.modelKey).toStringValue()
        // Three quarters of the budget go to the text before the caret, one quarter to the text after it.
        val chars = tokensToChars(opts.tokenLimit.toDouble()).toInt()
        val prefix = opts.prefix.orEmpty().takeLast(chars * 3 / 4)
        val suffix = opts.suffix.orEmpty().take(chars / 4)
        val text = when {
            provider == "qwen" -> "${intro.orEmpty()}<|file_sep|>${opts.filename.orEmpty()}\n<|fim_prefix|>$prefix<|fim_suffix|>$suffix<|fim_middle|>"
            opts.modelKey.contains("deepseek", true) -> "${intro.orEmpty()}<｜fim▁begin｜>$prefix<｜fim▁hole｜>$suffix<｜fim▁end｜>"
            else -> "${intro.orEmpty()}<PRE> $prefix <SUF>$suffix <MID>"
        }
        // A single-line completion ends at the line's end, a multi-line one at the first blank line.
        val maxTokens = if (opts.shouldDoMultiline) 256 else 64
        val stopWords = listOf(if (opts.shouldDoMultiline) "\n\n" else "\n")
        return PromptResult(text, stopWords, maxTokens, TIMEOUT_MS, prefix, suffix, intro, maxTokens)
    }
}
