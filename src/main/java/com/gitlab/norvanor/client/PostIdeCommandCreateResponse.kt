/*
 * Models a command record decoded by Gson, whose SerializedName keys map snake_case JSON fields
 * onto camelCase properties.
 */
package com.gitlab.norvanor.client

import com.google.gson.annotations.SerializedName

data class PostIdeCommandCreateResponse(
    val id: Int,
    @SerializedName("gitlab_user_id")
    val gitlabUserId: Int,
    val name: String,
    val description: String,
    val prompt: String,
    @SerializedName("created_at")
    val createdAt: String,
    @SerializedName("updated_at")
    val updatedAt: String
)
