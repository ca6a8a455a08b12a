/*
 * Collects, for a Java PSI file, the classes it references and the methods it calls whose
 * definitions live in other files. Each hit becomes a CallReference holding the definition's text,
 * its path and its 0-based line span. The two finders each walk the whole tree inside their own
 * read action, drop unresolved or same-file targets, and deduplicate by key.
 * findAllReferencesInCurrentFileSortedByDistance merges both lists and scores each entry by its
 * offset distance from a begin/end range and by path similarity, then leaves the final order to
 * sortReferences. findAllReferencesStr joins those ordered definitions into one string.
 */
package com.gitlab.norvanor.psi

import com.intellij.openapi.application.ReadAction
import com.intellij.psi.PsiClass
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiMethodCallExpression
import com.intellij.psi.impl.source.PsiJavaCodeReferenceElementImpl
import com.intellij.psi.util.PsiTreeUtil
import kotlin.math.abs

object JavaPsiUtil : PsiUtilInterface {

    override fun type(): String = "java"

    /**
     * 在当前文件中查找所有方法的调用
     *
     * @param psiFile The PsiFile to search in.
     * @return A list of CallReference objects representing the method calls.
     */
    fun findMethodCallsInCurrentFile(psiFile: PsiFile): List<CallReference> {
        // PSI reads need the read lock, and ReadAction.compute holds it for the whole walk, so
        // resolved elements stay consistent while their text and ranges are read.
        return ReadAction.compute<List<CallReference>, RuntimeException> {
            // 获取当前文件中的所有方法的调用
            val methodCalls = PsiTreeUtil.findChildrenOfType(psiFile, PsiMethodCallExpression::class.java).toList()

            // 仅当方法不为当前文件定义处理
            val references = methodCalls.mapNotNull { methodCall ->
                val methodDefinition = methodCall.resolveMethod()
                // resolveMethod returns the declaration wherever it lives, and comparing its
                // containingFile with psiFile is what limits results to definitions outside this
                // file.
                if (methodDefinition != null && methodDefinition.containingFile != psiFile) {
                    var startLine = -1
                    var endLine = -1

                    // get methodDefinition range
                    val document = methodDefinition.containingFile?.fileDocument
                    // The lines stay -1 when there is no document. getLineNumber
                    // is 0-based, so method-call lines here are 0-based.
                    document?.run {
                        // textRange is relative to the definition's own file, which is why the
                        // lines come from that file's document and not from psiFile's.
                        val startOffset = methodDefinition.textRange.startOffset
                        val endOffset = methodDefinition.textRange.endOffset
                        startLine = getLineNumber(startOffset)
                        // endOffset is exclusive, one past the last character, so for a method
                        // ending in a closing brace it still maps to that brace's line.
                        endLine = getLineNumber(endOffset)
                    }

                    // 定义地跟Call不在同一个文件
                    CallReference(
                        // calll
                        callExpressionCode = methodCall.text,
                        currentCodePath = psiFile.virtualFile?.path ?: "",
                        callOffset = methodCall.textOffset,
                        // def
                        definitionCode = methodDefinition.text ?: "",
                        definitionFilePath = methodDefinition.containingFile?.virtualFile?.path,
                        referenceType = ReferenceType.METHOD,
                        startLine = startLine,
                        endLine = endLine
                    )
                } else {
                    // Unresolved calls, and calls that resolve into this same file, are dropped.
                    null
                }
            }
            // 因为对于类成员方法调用可能出现call expression相同的多个reference，需要去重
            references.distinctBy { it.key }
        }
    }

    /**
     * 在当前文件中查找所有类的引用
     *
     * @param psiFile The PsiFile to search in.
     * @return A list of CallReference objects representing the class references.
     */
    fun findClassReferencesInCurrentFile(psiFile: PsiFile): List<CallReference> {
        // The class pass takes its own read action, separate from the method pass, so the two
        // lists are not read from a single snapshot.
        return ReadAction.compute<List<CallReference>, RuntimeException> {
            // 使用findChildrenOfType函数查找当前文件中的所有类引用
            val references = PsiTreeUtil.findChildrenOfType(psiFile, PsiJavaCodeReferenceElementImpl::class.java).toList()
            // Code references appear in imports, type uses, extends clauses and new expressions,
            // so one class can show up many times. Only those resolving to a PsiClass defined
            // elsewhere are kept.
            val classReferences = references.mapNotNull { referenceExpression ->
                // resolve
                val resolvedElement = referenceExpression.resolve()
                // 仅当类不为当前文件定义处理
                if (resolvedElement is PsiClass && resolvedElement.containingFile != psiFile) {
                    // get definition class range
                    var startLine = -1
                    var endLine = -1

                    val referenceDocument = resolvedElement.containingFile.fileDocument
                    // line 0 起
                    val startOffset = resolvedElement.textRange.startOffset
                    val endOffset = resolvedElement.textRange.endOffset
                    // Class lines are 0-based, like the method-call lines above.
                    startLine = referenceDocument.getLineNumber(startOffset)
                    endLine = referenceDocument.getLineNumber(endOffset)

                    // callOffset is the reference's textOffset in psiFile, the value the distance
                    // calculation later measures against beginOffset and endOffset.
                    CallReference(

                        // caller info
                        callExpressionCode = referenceExpression.text,
                        currentCodePath = psiFile.virtualFile?.path ?: "",
                        callOffset = referenceExpression.textOffset,
                        // definition info
                        definitionCode = resolvedElement.text,
                        definitionFilePath = resolvedElement.containingFile.virtualFile.path,
                        referenceType = ReferenceType.CLASS,
                        startLine = startLine,
                        endLine = endLine
                    )
                } else {
                    // Unresolved references, non-class targets such as packages, and classes
                    // declared in psiFile itself yield null and are removed by mapNotNull.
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
    override fun findAllReferencesInCurrentFileSortedByDistance(
        psiFile: PsiFile,
        beginOffset: Int,
        endOffset: Int
    ): List<CallReference> {
        val classReferences = findClassReferencesInCurrentFile(psiFile)
        val methodCalls = findMethodCallsInCurrentFile(psiFile)
        // A file without a virtual file gives an empty current path for the similarity score.
        val currentPath = psiFile.virtualFile?.path ?: ""

        // Each entry becomes (reference, distance, pathScore), with class references placed before
        // method calls in this list.
        val allReferences: List<Triple<CallReference, Int, Int>> = (classReferences + methodCalls).map { reference ->
            val callOffset = reference.callOffset

            // 计算距离
            var distance = if (beginOffset <= callOffset && callOffset <= endOffset) {
                // The range is inclusive, so a call sitting exactly on beginOffset or endOffset
                // also gets distance 0.
                0
            } else {
                // Otherwise the nearer edge counts: with range 100..200, offset 40 gives min(60,
                // 160) = 60 and offset 230 gives min(130, 30) = 30.
                minOf(abs(reference.callOffset - beginOffset), abs(reference.callOffset - endOffset))
            }

            val definitionFilePath = reference.definitionFilePath ?: ""
            // 文件路径相似度
            val pathScore = pathSimilarityScore(currentPath, definitionFilePath)

            Triple(reference, distance, pathScore)
        }

        // The ordering callers receive is whatever sortReferences builds from these triples and
        // the range.
        return sortReferences(allReferences, beginOffset, endOffset)
    }

    /**
     * 将排序后的所有引用的定义拼接为字符串
     */
    override fun findAllReferencesStr(psiFile: PsiFile, beginOffset: Int, endOffset: Int): String {
        val allReferences: List<CallReference> =
            findAllReferencesInCurrentFileSortedByDistance(psiFile, beginOffset, endOffset)
        // Each definitionStr goes on its own line in the sorted order, and an empty reference list
        // yields an empty string.
        return allReferences.joinToString("\n") { it.definitionStr }
    }
}
