package com.gitlab.norvanor.services.context

/**
 * A context snippet with its lines in the file at uri. Equal snippets are the same snippet.
 */
data class AutocompleteSymbolContextSnippet(
    override val uri: String,
    val startLine: Int,
    val endLine: Int,
    override val content: String,
    override val symbol: String? = null,
) : AutocompleteContextSnippet
