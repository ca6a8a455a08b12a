/*
 * Four nullable request fields with no SerializedName, so Gson's default naming uses the property
 * names as keys.
 */
package com.gitlab.norvanor.common

data class RagRequest(
    val query: String?,
    val type: String?,
    val similarityTopK: Int?,
    val promptType: Int?
)
