// Stand-in for the IntelliJ Platform's PsiElement: a piece of a file's syntax tree, with its text and place.
package com.intellij.psi;

import com.intellij.openapi.util.TextRange;

public interface PsiElement {
    String getText();

    TextRange getTextRange();

    PsiFile getContainingFile();

    default int getTextOffset() {
        return getTextRange().getStartOffset();
    }

    default PsiElement getParent() {
        return null;
    }

    default PsiElement[] getChildren() {
        return new PsiElement[0];
    }

    default PsiElement getFirstChild() {
        PsiElement[] children = getChildren();
        return children.length == 0 ? null : children[0];
    }

    default PsiReference getReference() {
        return null;
    }
}
