// Stand-in for the Kotlin plugin's mainReference: the reference a Kotlin element makes.
package org.jetbrains.kotlin.idea.references

import com.intellij.psi.PsiReference
import org.jetbrains.kotlin.psi.KtElement

val KtElement.mainReference: PsiReference?
    get() = reference
