package com.gitlab.norvanor.common

// 生成指标数据类
data class GenerateMetrics(
    val totalDurationMs: Double,
    val loadDurationMs: Double? = null,
    val promptEvalDurationMs: Double? = null,
    val evalDurationMs: Double? = null,
    val promptEvalCount: Int? = null,
    val evalCount: Int? = null
)
