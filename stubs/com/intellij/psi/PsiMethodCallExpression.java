// Stand-in for the IntelliJ Platform's PsiMethodCallExpression: a Java method call, resolving to the method it calls.
package com.intellij.psi;

public interface PsiMethodCallExpression extends PsiElement {
    PsiMethod resolveMethod();
}
