/*
 * Bundles a language id with prefix and suffix strings, mapping languageId to "language_id".
 */
package com.gitlab.norvanor.common

import com.google.gson.annotations.SerializedName

data class RaccoonCodeSnippet(
    @SerializedName("language_id")
    val languageId: String,
    val prefix: String,
    val suffix: String
)
