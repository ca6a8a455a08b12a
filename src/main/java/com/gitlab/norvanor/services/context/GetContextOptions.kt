/*
 * Groups the document, editor, PSI file, position, document context, language name and a character
 * limit into one immutable value.
 */
package com.gitlab.norvanor.services.context

import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.psi.PsiFile

data class GetContextOptions (
    val document: Document,
    val position: Position,
    val docContext: DocumentContext,
    val maxChars: Int,
    val editor: Editor,
    val language: String,
    val psiFile : PsiFile
)
