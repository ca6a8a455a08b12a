/*
 * Holds the mutable state of one shown completion, tied to its editor and caret position, together
 * with its id, text, counts, model and adopted flag.
 */
package com.gitlab.norvanor.autocomplete

import com.intellij.openapi.editor.Editor

data class PendingCompletion(
    val editor: Editor,
    var offset: Int,
    var caretLineNumber: Int,
    val completionId: String,
    var text: String?,
    var completionLines: Int? = 0,
    var completionTokens: Int? = 0,
    var model: String,
    var adopted: Boolean = false
)
