/*
 * Holds character budgets for a whole prompt and for its prefix, suffix and context parts.
 */
package com.gitlab.norvanor.services.context

data class ContextSizeHints(
    val totalChars: Int,
    val prefixChars: Int,
    val suffixChars: Int,
    val contextChars: Int
)
