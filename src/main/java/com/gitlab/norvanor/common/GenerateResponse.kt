package com.gitlab.norvanor.common

import com.google.gson.annotations.SerializedName

// 生成响应结果数据类
data class GenerateResponse(
    val model: String,
    val createdAt: Long,
    val response: String,
    val done: Boolean,
    val context: List<Int>,
    @SerializedName("total_duration") val totalDuration: Long,
    @SerializedName("load_duration") val loadDuration: Long,
    @SerializedName("prompt_eval_count") val promptEvalCount: Int,
    @SerializedName("prompt_eval_duration") val promptEvalDuration: Long,
    @SerializedName("eval_count") val evalCount: Int,
    @SerializedName("eval_duration") val evalDuration: Long
)
