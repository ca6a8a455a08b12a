package com.gitlab.norvanor.services.context

/**
 * The text around the caret as prompt strings that refer to the current file.
 */
data class AutocompleteDocumentContextResult(
    val prefix: PromptString,
    val suffix: PromptString,
    val injectedPrefix: PromptString?,
)
