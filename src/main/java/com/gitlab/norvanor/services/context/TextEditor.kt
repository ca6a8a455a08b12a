/*
 * Editor snapshot: document, selections, and a dirty flag defaulting to false.
 */
package com.gitlab.norvanor.services.context

import com.intellij.openapi.editor.Document

data class TextEditor(
    val document: Document,
    val selections: List<Selection>,
    val isDirty: Boolean = false
)
