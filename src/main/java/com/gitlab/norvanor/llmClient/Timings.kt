/*
 * Gson binds timing figures for prompt processing and prediction: token counts, elapsed
 * milliseconds, and per-token and per-second rates.
 */
package com.gitlab.norvanor.llmClient

import com.google.gson.annotations.SerializedName

/**
 * Counts are Int while durations and rates are Double, so a fractional JSON number in a count
 * field makes Gson's parse fail.
 */
data class Timings(
    @SerializedName("prompt_n")
    val promptN: Int,
    @SerializedName("prompt_ms")
    val promptMs: Double,
    @SerializedName("prompt_per_token_ms")
    val promptPerTokenMs: Double,
    @SerializedName("prompt_per_second")
    val promptPerSecond: Double,
    @SerializedName("predicted_n")
    val predictedN: Int,
    @SerializedName("predicted_ms")
    val predictedMs: Double,
    @SerializedName("predicted_per_token_ms")
    val predictedPerTokenMs: Double,
    @SerializedName("predicted_per_second")
    val predictedPerSecond: Double
)
