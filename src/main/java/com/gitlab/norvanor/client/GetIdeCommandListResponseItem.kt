/*
 * Describes one command entry, and Gson names map its fields to snake_case JSON keys.
 */
package com.gitlab.norvanor.client

import com.google.gson.annotations.SerializedName

/**
 * Only isEnabled can change, and it defaults to true; timestamps stay plain strings.
 */
data class GetIdeCommandListResponseItem(
    val id: Int,

    @SerializedName("gitlab_user_id")
    val gitlabUserId: Int,

    val name: String,
    val type: String,

    val description: String,

    val prompt: String,

    @SerializedName("created_at")
    val createdAt: String,

    @SerializedName("updated_at")
    val updatedAt: String,

    @SerializedName("is_enabled")
    var isEnabled: Boolean = true

)
