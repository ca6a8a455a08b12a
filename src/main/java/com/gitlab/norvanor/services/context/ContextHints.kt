package com.gitlab.norvanor.services.context

/**
 * Budgets and flags passed to a retriever for one run.
 */
data class ContextHints (
    // Limit of characters.
    val maxChars: Int,

    // Limit of milliseconds for the retriever to return snippets.
    val maxMs: Int,

    // Whether the invoked run is a preload
    val isPreload: Boolean,
)
