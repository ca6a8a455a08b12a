// Stand-in for the JavaScript plugin's JSReferenceExpression: a name, resolving to what it names.
package com.intellij.lang.javascript.psi;

import com.intellij.psi.PsiElement;

public interface JSReferenceExpression extends JSExpression {
    PsiElement resolve();
}
