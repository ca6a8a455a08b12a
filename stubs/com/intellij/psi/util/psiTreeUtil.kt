// Stand-in for the IntelliJ Platform's PsiElement.elementType: the syntax node type of an element; no syntax tree is parsed here, so there is none.
package com.intellij.psi.util

import com.intellij.psi.PsiElement
import com.intellij.psi.tree.IElementType

val PsiElement?.elementType: IElementType?
    get() = null
