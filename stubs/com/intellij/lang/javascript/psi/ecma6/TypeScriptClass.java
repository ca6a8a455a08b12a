// Stand-in for the JavaScript plugin's TypeScriptClass: a TypeScript class declaration.
package com.intellij.lang.javascript.psi.ecma6;

import com.intellij.psi.PsiElement;

public interface TypeScriptClass extends PsiElement {
}
