// Stand-in for the Kotlin plugin's KtClass: a Kotlin class declaration.
package org.jetbrains.kotlin.psi;

public interface KtClass extends KtElement {
}
