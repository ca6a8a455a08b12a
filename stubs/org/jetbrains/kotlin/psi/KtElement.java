// Stand-in for the Kotlin plugin's KtElement: an element of a Kotlin file's syntax tree (none is parsed here).
package org.jetbrains.kotlin.psi;

import com.intellij.psi.PsiElement;

public interface KtElement extends PsiElement {
}
