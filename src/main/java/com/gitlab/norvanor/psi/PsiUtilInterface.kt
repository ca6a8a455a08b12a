package com.gitlab.norvanor.psi

import com.intellij.psi.PsiFile

/**
 * Contract for per-language reference finders. PsiUtils matches a language string against type()
 * before calling the finders.
 */
interface PsiUtilInterface {
    fun type(): String

    fun findAllReferencesInCurrentFileSortedByDistance(
        psiFile: PsiFile,
        beginOffset: Int,
        endOffset: Int,
    ): List<CallReference>

    fun findAllReferencesStr(
        psiFile: PsiFile,
        beginOffset: Int,
        endOffset: Int,
    ): String
}
