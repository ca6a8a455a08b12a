package com.gitlab.norvanor.services.context

/**
 * A piece of another file offered to the model as context; symbol names what it defines, if known.
 */
interface AutocompleteContextSnippet {
    val uri: String
    val content: String
    val symbol: String?
}
