/*
 * Describes a selectable chat model; Gson reads and writes name as displayName.
 */
package com.gitlab.norvanor.common

import com.google.gson.annotations.SerializedName

data class ChatModel(
    @SerializedName("key")
    val key: String,
    @SerializedName("displayName")
    val name: String,
    @SerializedName("contextLength")
    val contextLength: Int)
