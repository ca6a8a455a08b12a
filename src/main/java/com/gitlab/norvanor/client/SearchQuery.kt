/*
 * Describes a search within one project; tuning fields have defaults and snake_case JSON names,
 * and construction validates them.
 */
package com.gitlab.norvanor.client

import com.google.gson.annotations.SerializedName

data class SearchQuery(
    val query: String,
    @SerializedName("project_id") val projectId: String,
    @SerializedName("similarity_top_k") val similarityTopK: Int = 3,
    @SerializedName("with_reranker") val withReranker: Boolean = false,
    @SerializedName("reranker_top_k") val rerankerTopK: Int = 3,
    val threshold: Float = 0.3f
) {
    /**
     * Each failed require throws IllegalArgumentException, so similarityTopK = 11 cannot be
     * constructed.
     */
    init {
        require(similarityTopK in 1..10) { "similarityTopK must be between 1 and 10" }
        require(rerankerTopK >= 1) { "rerankerTopK must be greater than or equal to 1" }
        // Both ends are inclusive, so 0.0 and 1.0 pass.
        require(threshold in 0.0..1.0) { "threshold must be between 0.0 and 1.0" }
    }
}
