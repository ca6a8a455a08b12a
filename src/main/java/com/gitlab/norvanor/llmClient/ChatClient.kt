/*
 * Defines the model client contract: streaming chat with callbacks, one-shot generation with a
 * timeout, and code completion from prefix, suffix and optional symbol context; chat hands back a
 * no-argument function, while generate and codeCompletion return a GenerateResult directly.
 */
package com.gitlab.norvanor.llmClient

import com.gitlab.norvanor.common.GenerateParameters
import com.gitlab.norvanor.common.GenerateResult
import com.gitlab.norvanor.services.GenerationCallbacks
import com.gitlab.norvanor.services.context.AutocompleteSymbolContextSnippet
import com.gitlab.norvanor.utils.ChatParameters

interface ChatClient {
    fun chat(param: ChatParameters, cb: GenerationCallbacks): () -> Unit
    fun generate(param: GenerateParameters, timeoutMs: Long): GenerateResult

    fun codeCompletion(
        modelKey: String,
        languageId: String,
        prefix: String,
        suffix: String,
        context: List<AutocompleteSymbolContextSnippet>?,
        filename: String,
        shouldDoMultiline: Boolean,
        shouldDoEnhance: Boolean
    ): GenerateResult
}
