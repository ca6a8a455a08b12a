/*
 * Gson binds one generation result: the text, slot and model, token counts, which condition
 * stopped generation, the settings used, and timing figures.
 */
package com.gitlab.norvanor.llmClient

import com.google.gson.annotations.SerializedName

/**
 * Every field is declared non-null, but Gson fills it by reflection without calling this
 * constructor, so a missing JSON key leaves null or zero that Kotlin's null checks won't catch.
 */
data class OpenAiResponse(
    @SerializedName("content")
    val content: String,
    @SerializedName("id_slot")
    val idSlot: Int,
    @SerializedName("stop")
    val stop: Boolean,
    @SerializedName("model")
    val model: String,
    @SerializedName("tokens_predicted")
    val tokensPredicted: Int,
    @SerializedName("tokens_evaluated")
    val tokensEvaluated: Int,
    @SerializedName("generation_settings")
    val generationSettings: GenerationSettings,
    @SerializedName("truncated")
    val truncated: Boolean,
    @SerializedName("stopped_eos")
    val stoppedEos: Boolean,
    @SerializedName("stopped_word")
    val stoppedWord: Boolean,
    @SerializedName("stopped_limit")
    val stoppedLimit: Boolean,
    @SerializedName("stopping_word")
    val stoppingWord: String,
    @SerializedName("tokens_cached")
    val tokensCached: Int,
    @SerializedName("timings")
    val timings: Timings
)
