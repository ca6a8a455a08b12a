package com.gitlab.norvanor.autocomplete

import com.intellij.injected.editor.VirtualFileWindow
import com.intellij.psi.PsiElement

fun PsiElement.isInjectedText(): Boolean {
    // A file with no virtual file counts as not injected.
    val virtualFile = this.containingFile.virtualFile ?: return false
    return virtualFile is VirtualFileWindow
}
