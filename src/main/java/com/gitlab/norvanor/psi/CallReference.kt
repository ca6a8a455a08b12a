package com.gitlab.norvanor.psi

/**
 * A call or type reference in the current file and the definition it resolves to in another file.
 * startLine and endLine are the definition's lines.
 */
data class CallReference(
    val callExpressionCode: String,
    val currentCodePath: String,
    val callOffset: Int,
    val definitionCode: String,
    val definitionFilePath: String?,
    val referenceType: ReferenceType,
    val startLine: Int,
    val endLine: Int,
) {
    // The same call text resolving to the same definition counts once.
    val key get() = "$callExpressionCode@$definitionFilePath:$startLine"
    val definitionStr get() = definitionCode
    val defineStartLine get() = startLine
    val defineEndLine get() = endLine
}
