package com.gitlab.norvanor.common

// 生成参数数据类
data class GenerateParameters(
    val model: String,
    val prompt: String? = null,
    val maxTokensToSample: Int? = null,
    val temperature: Double? = null,
    val stop: List<String>? = null,
    val topK: Int? = null,
    val topP: Double? = null,
    val extra: ExtraParameters? = null,
    val kbId: String? = null,
    val outputMaxToken: Int? = null
)
