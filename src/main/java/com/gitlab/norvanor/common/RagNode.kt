/*
 * Pairs a nullable text with a nullable file path read from "file_path".
 */
package com.gitlab.norvanor.common

import com.google.gson.annotations.SerializedName

data class RagNode(
    val text: String?,
    @SerializedName("file_path")
    val filePath: String?
)
