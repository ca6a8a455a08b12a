/*
 * Groups optional settings into one immutable value; every field defaults to null, so a caller
 * sets only what it needs and can derive variants with copy().
 */
package com.gitlab.norvanor.common

import com.google.gson.annotations.SerializedName

/**
 * Only numPredict has an explicit Gson name, num_predict; the other fields use their Kotlin
 * property names unless Gson applies a naming policy, and a default Gson instance leaves out null
 * fields.
 */
data class Options(
    val numa: Boolean? = null,
    val numCtx: Int? = null,
    val numBatch: Int? = null,
    val mainGpu: Int? = null,
    val lowVram: Boolean? = null,
    val f16Kv: Boolean? = null,
    val logitsAll: Boolean? = null,
    val vocabOnly: Boolean? = null,
    val useMmap: Boolean? = null,
    val useMlock: Boolean? = null,
    val embeddingOnly: Boolean? = null,
    val numThread: Int? = null,
    val numKeep: Int? = null,
    val seed: Int? = null,
    @SerializedName("num_predict") val numPredict: Int? = null,
    val topK: Int? = null,
    val topP: Double? = null,
    val tfsZ: Double? = null,
    val typicalP: Double? = null,
    val repeatLastN: Int? = null,
    val temperature: Double? = null,
    val repeatPenalty: Double? = null,
    val presencePenalty: Double? = null,
    val frequencyPenalty: Double? = null,
    val mirostat: Int? = null,
    val mirostatTau: Double? = null,
    val mirostatEta: Double? = null,
    val penalizeNewline: Boolean? = null,
    val stop: List<String>? = null
)
