/*
 * Finds the places in a Kotlin file that use functions or classes defined in other files, and
 * ranks them around an offset range. Both finders walk the PSI tree inside a read action and
 * resolve each call or user type. Targets that are unresolved or defined in the same file are
 * dropped. Each remaining target becomes a CallReference holding the definition's text, path and
 * line span, with duplicates removed by key. The combined finder merges both lists, scores each
 * entry by distance and path similarity, and passes them to sortReferences. The string variant
 * joins the ranked definitions.
 */
package com.gitlab.norvanor.psi

import com.intellij.openapi.application.ReadAction
import com.intellij.psi.PsiFile
import com.intellij.psi.util.PsiTreeUtil
import org.jetbrains.kotlin.idea.references.mainReference
import org.jetbrains.kotlin.psi.KtCallExpression
import org.jetbrains.kotlin.psi.KtClass
import org.jetbrains.kotlin.psi.KtNamedFunction
import org.jetbrains.kotlin.psi.KtUserType
import org.jetbrains.kotlin.psi.psiUtil.startOffset
import kotlin.math.abs

object KotlinPsiUtil: PsiUtilInterface {

    override fun type(): String {
        return "kotlin"
    }

    fun findMethodCallsInCurrentFile(psiFile: PsiFile): List<CallReference> {
        // Resolving references reads PSI, so the whole walk runs under ReadAction.compute instead
        // of touching the tree unguarded.
        return ReadAction.compute<List<CallReference>, RuntimeException> {
            PsiTreeUtil.findChildrenOfType(psiFile, KtCallExpression::class.java)
                .toList().mapNotNull { callExpr ->
                    val resolved = callExpr.calleeExpression?.mainReference?.resolve() as? KtNamedFunction
                    // A reference is kept only when it resolves to a KtNamedFunction in another
                    // file. Unresolved callees and all other kinds of target yield null, which
                    // mapNotNull discards.
                    if (resolved != null && resolved.containingFile != psiFile) {
                        // getLineNumber returns zero-based lines, and -1 stands in when the
                        // defining file has no document. The caller path falls back to an empty
                        // string when the file has no virtual file.
                        CallReference(
                            callExpr.text,
                            psiFile.virtualFile?.path ?: "",
                            callExpr.startOffset,
                            resolved.text,
                            resolved.containingFile.virtualFile?.path,
                            ReferenceType.METHOD,
                            resolved.containingFile.fileDocument?.getLineNumber(resolved.textRange.startOffset)
                                ?: -1,
                            resolved.containingFile.fileDocument?.getLineNumber(resolved.textRange.endOffset)
                                ?: -1,
                        )
                    } else {
                        null
                    }
                }.distinctBy { it.key }
        }
    }

    /**
     * Mirrors the method finder for type usages. Each KtUserType must resolve to a KtClass in
     * another file, and its offset comes from textOffset.
     */
    fun findClassReferencesInCurrentFile(psiFile: PsiFile): List<CallReference> {
        return ReadAction.compute<List<CallReference>, RuntimeException> {
            PsiTreeUtil.findChildrenOfType(psiFile, KtUserType::class.java)
                .toList().mapNotNull { typeRef ->
                    val resolved = typeRef.referenceExpression?.mainReference?.resolve() as? KtClass
                    if (resolved != null && resolved.containingFile != psiFile) {
                        CallReference(
                            typeRef.text,
                            psiFile.virtualFile?.path ?: "",
                            typeRef.textOffset,
                            resolved.text,
                            resolved.containingFile.virtualFile?.path,
                            ReferenceType.CLASS,
                            resolved.containingFile.fileDocument.getLineNumber(resolved.textRange.startOffset),
                            resolved.containingFile.fileDocument.getLineNumber(resolved.textRange.endOffset)
                        )
                    } else {
                        null
                    }
                }.distinctBy { it.key }
        }
    }

    /**
     * Distance is 0 when callOffset lies inside the range, and otherwise the gap to the nearer
     * edge. For example, with range 100..120 an offset of 150 gives min(50, 30) = 30, and an
     * offset of 110 gives 0.
     */
    override fun findAllReferencesInCurrentFileSortedByDistance(
        psiFile: PsiFile,
        beginOffset: Int,
        endOffset: Int,
    ): List<CallReference> {
        val classReferences = findClassReferencesInCurrentFile(psiFile)
        val methodCalls = findMethodCallsInCurrentFile(psiFile)
        val currentPath = psiFile.virtualFile?.path ?: ""
        val allReferences = (classReferences + methodCalls).map { reference ->
            val distance = if (beginOffset <= reference.callOffset && reference.callOffset <= endOffset) {
                0
            } else {
                minOf(
                    abs(reference.callOffset - beginOffset),
                    abs(reference.callOffset - endOffset)
                )
            }
            // A missing definition path becomes an empty string, which shares no prefix and so
            // scores 0.
            val definitionPath = reference.definitionFilePath ?: ""
            val pathSimilarity = pathSimilarityScore(currentPath, definitionPath)
            Triple(reference, distance, pathSimilarity)
        }

        // sortReferences ranks in-range references first, then longer shared path prefixes, then
        // classes before methods, then smaller distance. It then keeps only the first reference
        // per definition file.
        return sortReferences(allReferences, beginOffset, endOffset)
    }

    override fun findAllReferencesStr(
        psiFile: PsiFile,
        beginOffset: Int,
        endOffset: Int,
    ): String {
        val allReferences = findAllReferencesInCurrentFileSortedByDistance(psiFile, beginOffset, endOffset)
        // Gives one definitionStr per line, or an empty string when no reference survives.
        return allReferences.map { it.definitionStr }.joinToString("\n")
    }
}
