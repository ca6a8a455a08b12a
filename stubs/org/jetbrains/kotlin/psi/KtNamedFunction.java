// Stand-in for the Kotlin plugin's KtNamedFunction: a Kotlin function declaration.
package org.jetbrains.kotlin.psi;

public interface KtNamedFunction extends KtElement {
}
