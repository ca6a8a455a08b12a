package com.gitlab.norvanor.common

// 文件引用数据类
data class FileMention(
    var trigger: String? = null,
    var value: String? = null,
    var data: FileData
)
