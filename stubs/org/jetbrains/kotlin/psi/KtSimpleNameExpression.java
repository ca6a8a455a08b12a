// Stand-in for the Kotlin plugin's KtSimpleNameExpression: a Kotlin name used in an expression.
package org.jetbrains.kotlin.psi;

public interface KtSimpleNameExpression extends KtExpression {
}
