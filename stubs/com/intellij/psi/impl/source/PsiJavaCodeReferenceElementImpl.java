// Stand-in for the IntelliJ Platform's PsiJavaCodeReferenceElementImpl: a Java name referring to a class, resolving to it.
package com.intellij.psi.impl.source;

import com.intellij.psi.PsiElement;

public class PsiJavaCodeReferenceElementImpl extends PsiScan.Element {
    PsiJavaCodeReferenceElementImpl(PsiFileImpl file, String text, String name, int start, int end) {
        super(file, text, name, start, end);
    }

    public PsiElement resolve() {
        return PsiScan.resolve(file, name, PsiScan.JavaClass.class);
    }
}
