/*
 * Sends reference extraction to the Java, Kotlin or JavaScript finder by comparing the language
 * string with each finder's type(). "typescript" also goes to the JavaScript finder. Any other
 * language gets an empty list or string. Three entry points take a single offset, an offset range,
 * or a range returning newline-joined text. Thrown errors are printed and replaced by an empty
 * result. pathSimilarityScore supplies the path ranking key.
 */
package com.gitlab.norvanor.psi

import com.gitlab.norvanor.common.Range
import com.intellij.openapi.progress.ProcessCanceledException
import com.intellij.psi.PsiFile

object PsiUtils {
    /**
     * The offset is passed as both begin and end, so only references starting exactly at it count
     * as in range. All others are ranked by their gap to it.
     */
    fun getExtractedReferences(
        file: PsiFile,
        offset: Int,
        language: String,
    ): List<CallReference> {
        // A cancellation is passed on, so the read action around this can run again. Any other
        // Throwable, including errors, is printed and turned into an empty list.
        return try {
            var extraInfo: List<CallReference> = listOf()
            if (language == JavaPsiUtil.type()) {
                extraInfo = JavaPsiUtil.findAllReferencesInCurrentFileSortedByDistance(file, offset, offset)
            } else if (language == KotlinPsiUtil.type()) {
                extraInfo = KotlinPsiUtil.findAllReferencesInCurrentFileSortedByDistance(file, offset, offset)
            } else if (language == JsPsiUtil.type() || language == "typescript") {
                extraInfo = JsPsiUtil.findAllReferencesInCurrentFileSortedByDistance(file, offset, offset)
            }
            extraInfo
        } catch (e: Throwable) {
            if (e is ProcessCanceledException) throw e
            e.printStackTrace()
            listOf()
        }
    }

    /**
     * Same dispatch as getExtractedReferences, with range.start and range.end as the bounds.
     */
    fun getExtractedReferencesInRange(
        file: PsiFile,
        range: Range,
        language: String,
    ): List<CallReference> {
        return try {
            var extraInfo: List<CallReference> = listOf()
            if (language == JavaPsiUtil.type()) {
                extraInfo = JavaPsiUtil.findAllReferencesInCurrentFileSortedByDistance(file, range.start, range.end)
            } else if (language == KotlinPsiUtil.type()) {
                extraInfo = KotlinPsiUtil.findAllReferencesInCurrentFileSortedByDistance(file, range.start, range.end)
            } else if (language == JsPsiUtil.type() || language == "typescript") {
                extraInfo = JsPsiUtil.findAllReferencesInCurrentFileSortedByDistance(file, range.start, range.end)
            }
            extraInfo
        } catch (e: Throwable) {
            e.printStackTrace()
            listOf()
        }
    }

    /**
     * Returns the chosen finder's newline-joined definition text, or an empty string for other
     * languages or on error.
     */
    fun getExtractedTextStr(
        file: PsiFile,
        range: Range,
        language: String,
    ): String {
        return try {
            var extraInfo = ""
            if (language == JavaPsiUtil.type()) {
                extraInfo = JavaPsiUtil.findAllReferencesStr(file, range.start, range.end)
            } else if (language == KotlinPsiUtil.type()) {
                extraInfo = KotlinPsiUtil.findAllReferencesStr(file, range.start, range.end)
            } else if (language == JsPsiUtil.type() || language == "typescript") {
                extraInfo = JsPsiUtil.findAllReferencesStr(file, range.start, range.end)
            }
            extraInfo
        } catch (e: Throwable) {
            e.printStackTrace()
            ""
        }
    }
}

/**
 * The score is negated so that an ascending sort puts longer shared prefixes first. For example,
 * "/a/b/c.kt" against "/a/b/d.kt" shares "/a/b/" and scores -5.
 */
fun pathSimilarityScore(
    currentPath: String,
    path: String,
): Int {
    return -currentPath.commonPrefixWith(path).length
}
