// Stand-in for the Kotlin plugin's KtCallExpression: a Kotlin call, with the expression it calls.
package org.jetbrains.kotlin.psi;

public interface KtCallExpression extends KtExpression {
    KtExpression getCalleeExpression();
}
