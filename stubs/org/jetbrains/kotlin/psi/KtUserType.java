// Stand-in for the Kotlin plugin's KtUserType: a Kotlin type written by name, with the name's reference.
package org.jetbrains.kotlin.psi;

public interface KtUserType extends KtElement {
    KtSimpleNameExpression getReferenceExpression();
}
