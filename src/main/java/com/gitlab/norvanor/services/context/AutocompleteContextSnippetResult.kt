package com.gitlab.norvanor.services.context

/**
 * A context snippet's content and symbol as prompt strings that refer to the snippet's file.
 */
data class AutocompleteContextSnippetResult(
    val content: PromptString,
    val symbol: PromptString?,
)
