// Stand-in for the IntelliJ Platform's PsiMethod: a Java method in the syntax tree.
package com.intellij.psi;

public interface PsiMethod extends PsiElement {
}
