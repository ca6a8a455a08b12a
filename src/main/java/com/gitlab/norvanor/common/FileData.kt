package com.gitlab.norvanor.common

/**
 * A mentioned file: label is "name:startLine-endLine".
 */
data class FileData(
    var label: String? = null,
    var codePath: String? = null,
    var codeContent: String? = null,
)
