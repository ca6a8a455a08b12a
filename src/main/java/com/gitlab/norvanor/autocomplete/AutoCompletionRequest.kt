package com.gitlab.norvanor.autocomplete

import com.intellij.openapi.editor.Editor
import com.intellij.psi.PsiFile

/**
 * One queued completion request: where to complete and which kind of completion to ask for.
 */
data class AutoCompletionRequest(
    val editor: Editor,
    val psiFile: PsiFile,
    val shouldDoMultiline: Boolean,
    val shouldDoEnhance: Boolean,
)
