// Stand-in for the IntelliJ Platform's PsiClass: a Java class in the syntax tree.
package com.intellij.psi;

public interface PsiClass extends PsiElement {
}
