@file:JvmName("PsiUtilsKt")

package com.gitlab.norvanor.psi

/**
 * Negated so that a longer shared prefix sorts earlier in ascending order. For example,
 * "/a/b/x.kt" and "/a/b/y.kt" share "/a/b/", which gives -5.
 */
fun pathSimilarityScore(
    currentPath: String,
    path: String,
): Int {
    return -currentPath.commonPrefixWith(path).length
}
