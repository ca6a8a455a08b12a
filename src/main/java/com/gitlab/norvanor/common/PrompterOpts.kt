/*
 * Options for building a prompt: a model key plus optional file name, prefix, suffix, context
 * snippets and language id.
 */
package com.gitlab.norvanor.common

import com.gitlab.norvanor.services.context.AutocompleteSymbolContextSnippet

/**
 * Only modelKey is required; multiline is off and tokenLimit is 1024 unless given.
 */
data class PrompterOpts(
    val modelKey: String,
    val shouldDoMultiline: Boolean = false,
    val filename: String? = null,
    val prefix: String? = null,
    val suffix: String? = null,
    val tokenLimit: Int = 1024,
    val context: List<AutocompleteSymbolContextSnippet>? = null,
    val languageId: String? = null
)
