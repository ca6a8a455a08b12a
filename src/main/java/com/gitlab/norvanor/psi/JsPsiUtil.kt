/*
 * Collects, for a JavaScript or TypeScript file, the calls and TypeScript class references whose
 * definitions resolve into other files. Each becomes a CallReference holding the definition text,
 * its path and its 0-based line span, and duplicates are removed by key. Ranking and joining then
 * work as in the Java finder: class and call lists are merged, each entry is scored by offset
 * distance from the given range and by path similarity, and sortReferences decides the order
 * before the definitions are joined into one string.
 */
package com.gitlab.norvanor.psi

import com.intellij.lang.javascript.psi.JSCallExpression
import com.intellij.lang.javascript.psi.JSReferenceExpression
import com.intellij.lang.javascript.psi.ecma6.TypeScriptClass
import com.intellij.openapi.application.ReadAction
import com.intellij.psi.PsiFile
import com.intellij.psi.util.PsiTreeUtil
import kotlin.math.abs

object JsPsiUtil : PsiUtilInterface {
    override fun type(): String {
        return "javascript"
    }
    fun findMethodCallsInCurrentFile(psiFile: PsiFile): List<CallReference> {
        return ReadAction.compute<List<CallReference>, RuntimeException> {
            // Every call in the file is visited, including nested ones such as the inner call in
            // a(b()), and each is resolved separately.
            val methodCalls = PsiTreeUtil.findChildrenOfType(psiFile, JSCallExpression::class.java).toList()
            // Only plain or qualified names can resolve here; a callee such as (f)() or g()() is
            // not a JSReferenceExpression, so the safe cast gives null and the call is dropped.
            val references = methodCalls.mapNotNull { callExpr ->
                val methodExpression = callExpr.methodExpression
                // support ts js
                val resolved = (methodExpression as? JSReferenceExpression)?.resolve()
                // 仅当方法不为当前文件定义处理 Definition is not in the current file
                if (resolved != null && resolved.containingFile != psiFile) {
                    // get methodDefinition range
                    val document = resolved.containingFile.fileDocument
                    // Lines are 0-based and come from the definition's own document; no -1
                    // fallback is applied in this pass, unlike the class pass below.
                    val startLine = document.getLineNumber(resolved.textRange.startOffset)
                    val endLine = document.getLineNumber(resolved.textRange.endOffset)
                    CallReference(
                        // caller info
                        callExpressionCode = callExpr.text,
                        currentCodePath = psiFile.virtualFile?.path ?: "",
                        callOffset = callExpr.textOffset,
                        // definition info
                        definitionCode = resolved.text,
                        definitionFilePath = resolved.containingFile.virtualFile?.path,
                        referenceType = ReferenceType.METHOD,
                        startLine = startLine,
                        endLine = endLine
                    )
                } else {
                    // Calls with no resolvable target, or whose target is declared in psiFile,
                    // produce null and are filtered out.
                    null
                }
            }
            // 因为对于类成员方法调用可能出现call expression相同的多个reference，需要去重
            references.distinctBy { it.key }
        }
    }

    fun findClassReferencesInCurrentFile(psiFile: PsiFile): List<CallReference> {
        return ReadAction.compute<List<CallReference>, RuntimeException> {
            // 使用findChildrenOfType函数查找当前文件中的所有类引用
            val references = PsiTreeUtil.findChildrenOfType(psiFile, JSReferenceExpression::class.java).toList()
            val classReferences = references.mapNotNull { ref ->
                val resolved = ref.resolve()
                // 仅当类不为当前文件定义处理 Definition is not in the current file
                if (resolved is TypeScriptClass && resolved.containingFile != psiFile) {
                    // These are 0-based lines of the class definition within its own file, and -1
                    // when no document is available.
                    val document = resolved.containingFile.fileDocument
                    val startLine = document?.getLineNumber(resolved.textRange.startOffset) ?: -1
                    val endLine = document?.getLineNumber(resolved.textRange.endOffset) ?: -1
                    CallReference(
                        // caller info
                        callExpressionCode = ref.text,
                        currentCodePath = psiFile.virtualFile?.path ?: "",
                        callOffset = ref.textOffset,
                        // definition info
                        definitionCode = resolved.text,
                        definitionFilePath = resolved.containingFile.virtualFile?.path,
                        referenceType = ReferenceType.CLASS,
                        startLine = startLine,
                        endLine = endLine
                    )
                } else {
                    null
                }
            }
            // 因为对于类成员方法调用可能出现call expression相同的多个reference，需要去重
            classReferences.distinctBy { it.key }
        }
    }

    /**
     * 统一整理Function和Class的引用
     */
    override fun findAllReferencesInCurrentFileSortedByDistance(psiFile: PsiFile, beginOffset: Int, endOffset: Int): List<CallReference> {
        // Class and method lists come from separate read actions and are concatenated class-first
        // before scoring.
        val classReferences = findClassReferencesInCurrentFile(psiFile)
        val methodCalls = findMethodCallsInCurrentFile(psiFile)
        val currentPath = psiFile.virtualFile?.path ?: ""

        val allReferences: List<Triple<CallReference, Int, Int>> = (classReferences + methodCalls).map { reference ->
            val callOffset = reference.callOffset
            // 计算距离
            var distance = if (beginOffset <= callOffset && callOffset <= endOffset) {
                // Offsets equal to either edge count as inside the range.
                0
            } else {
                // Outside the range the nearer edge wins: range 10..50 with offset 70 gives
                // min(60, 20) = 20.
                minOf(abs(reference.callOffset - beginOffset), abs(reference.callOffset - endOffset))
            }
            // A missing definition path is scored as an empty string.
            val definitionFilePath = reference.definitionFilePath ?: ""
            // 文件路径相似度
            val pathScore = pathSimilarityScore(currentPath, definitionFilePath)
            Triple(reference, distance, pathScore)
        }
        // The final order comes entirely from sortReferences, working from the distance and path
        // score.
        return sortReferences(allReferences, beginOffset, endOffset)
    }

    /**
     * 将排序后的所有引用的定义拼接为字符串
     */
    override fun findAllReferencesStr(psiFile: PsiFile, beginOffset: Int, endOffset: Int): String {
        val allReferences: List<CallReference> = findAllReferencesInCurrentFileSortedByDistance(psiFile, beginOffset, endOffset)
        // One definition per line; an empty reference list returns an empty string.
        return allReferences.joinToString("\n") { it.definitionStr }
    }
}
