// Stand-in for the Kotlin plugin's KtExpression: a Kotlin expression.
package org.jetbrains.kotlin.psi;

public interface KtExpression extends KtElement {
}
