// Stand-in for the IntelliJ Platform's PsiJavaCodeReferenceElementImpl: a Java name referring to a class, resolving to it.
package com.intellij.psi.impl.source;

import com.intellij.psi.PsiElement;

public abstract class PsiJavaCodeReferenceElementImpl implements PsiElement {
    public abstract PsiElement resolve();
}
