// Stand-in for the JavaScript plugin's JSExpression: a JavaScript or TypeScript expression (none is parsed here).
package com.intellij.lang.javascript.psi;

import com.intellij.psi.PsiElement;

public interface JSExpression extends PsiElement {
}
