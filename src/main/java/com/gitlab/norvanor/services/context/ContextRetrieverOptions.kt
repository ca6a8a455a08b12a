/*
 * Bundles a document and its DocumentContext with an optional editor, abort signal and hints, each
 * of which defaults to null.
 */
package com.gitlab.norvanor.services.context

import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor

data class ContextRetrieverOptions(
    val document: Document,
    val docContext: DocumentContext,
    val editor: Editor? = null,
    val abortSignal: AbortSignal? = null,
    val hints: Hints? = null
)
