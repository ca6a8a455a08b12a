package com.gitlab.norvanor.psi

import kotlin.comparisons.compareBy

fun sortReferences(
    references: List<Triple<CallReference, Int, Int>>,
    beginOffset: Int,
    endOffset: Int,
): List<CallReference> {
    // After ranking, only the best reference per definition file survives, and all null paths
    // collapse into one entry.
    return references.sortedWith(
        compareBy(
            { !(beginOffset <= it.first.callOffset && it.first.callOffset <= endOffset) }, // 优先is CallOffset in beginOffset-endOffset
            { it.third }, // 其次文件相似度分数
            { it.first.referenceType != ReferenceType.CLASS }, // Class 大于 Function Def
            { it.second } // 最后 distance 与 callOffset 距离
        )
    ).distinctBy { it.first.definitionFilePath }.map { it.first }
}
