/*
 * Holds a set of text-generation settings read from or written to JSON with Gson, where each
 * snake_case key maps to a camelCase property through its SerializedName annotation. Because it is
 * a data class, two instances with equal field values compare equal and print all their settings.
 */
package com.gitlab.norvanor.llmClient

import com.google.gson.annotations.SerializedName

/**
 * Gson builds this class reflectively and does not run the Kotlin constructor, so a key missing
 * from the JSON leaves its property null or zero even though every type is non-null. The List<Any>
 * fields take whatever Gson produces, such as Double for numbers. A fractional value such as 1.5
 * under an Int-typed key makes Gson throw.
 */
data class GenerationSettings(
    @SerializedName("n_ctx") val nCtx: Int,
    @SerializedName("n_predict") val nPredict: Int,
    @SerializedName("model") val model: String,
    @SerializedName("seed") val seed: Long,
    @SerializedName("temperature") val temperature: Double,
    @SerializedName("dynatemp_range") val dynatempRange: Int,
    @SerializedName("dynatemp_exponent") val dynatempExponent: Int,
    @SerializedName("top_k") val topK: Int,
    @SerializedName("top_p") val topP: Double,
    @SerializedName("min_p") val minP: Double,
    @SerializedName("tfs_z") val tfsZ: Int,
    @SerializedName("typical_p") val typicalP: Int,
    @SerializedName("repeat_last_n") val repeatLastN: Int,
    @SerializedName("repeat_penalty") val repeatPenalty: Int,
    @SerializedName("presence_penalty") val presencePenalty: Int,
    @SerializedName("frequency_penalty") val frequencyPenalty: Int,
    @SerializedName("penalty_prompt_tokens") val penaltyPromptTokens: List<Any>,
    @SerializedName("use_penalty_prompt_tokens") val usePenaltyPromptTokens: Boolean,
    @SerializedName("mirostat") val mirostat: Int,
    @SerializedName("mirostat_tau") val mirostatTau: Int,
    @SerializedName("mirostat_eta") val mirostatEta: Double,
    @SerializedName("penalize_nl") val penalizeNl: Boolean,
    @SerializedName("stop") val stop: List<Any>,
    @SerializedName("n_keep") val nKeep: Int,
    @SerializedName("n_discard") val nDiscard: Int,
    @SerializedName("ignore_eos") val ignoreEos: Boolean,
    @SerializedName("stream") val stream: Boolean,
    @SerializedName("logit_bias") val logitBias: List<Any>,
    @SerializedName("n_probs") val nProbs: Int,
    @SerializedName("min_keep") val minKeep: Int,
    @SerializedName("grammar") val grammar: String,
    @SerializedName("samplers") val samplers: List<String>
)
