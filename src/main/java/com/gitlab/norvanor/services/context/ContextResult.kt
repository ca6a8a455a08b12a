/*
 * Holds the chosen snippets in order and per-retriever stats keyed by identifier.
 */
package com.gitlab.norvanor.services.context

data class ContextResult(
    val context: List<AutocompleteSymbolContextSnippet>,
    val summary: Map<String, RetrieverStats>,
)
