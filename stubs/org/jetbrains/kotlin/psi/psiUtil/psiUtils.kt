// Stand-in for the Kotlin plugin's PsiElement.startOffset: where an element starts in its file.
package org.jetbrains.kotlin.psi.psiUtil

import com.intellij.psi.PsiElement

val PsiElement.startOffset: Int
    get() = textRange.startOffset
