// Stand-in for the IntelliJ Platform's PsiReference: a reference from one element to the element it names.
package com.intellij.psi;

public interface PsiReference {
    PsiElement resolve();
}
