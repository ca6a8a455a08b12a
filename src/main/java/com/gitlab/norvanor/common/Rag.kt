/*
 * Describes one knowledge-base entry, keyed by project id, with a status, path and KBType. It also
 * has optional timestamps, enterprise flag, reason, user id, file counts and limits, ref and task
 * tallies. Each SerializedName pins a property to its snake_case JSON key, so renaming a Kotlin
 * property leaves the wire format unchanged.
 */
package com.gitlab.norvanor.common

import com.google.gson.annotations.SerializedName

data class Rag(
    @SerializedName("project_id")
    val projectId: String,
    @SerializedName("status")
    val status: String,
    @SerializedName("created_at")
    val createdAt: String? = null,
    @SerializedName("updated_at")
    val updatedAt: String? = null,
    @SerializedName("path")
    val path: String,
    @SerializedName("name")
    val name: String? = null,
    @SerializedName("kb_type")
    val kbType: KBType,
    @SerializedName("is_enterprise")
    val isEnterprise: Boolean? = null,
    @SerializedName("reason_detail")
    val reasonDetail: String? = null,
    @SerializedName("gitlab_user_id")
    val gitlabUserId: Int? = null,
    @SerializedName("file_counts")
    val fileCounts: Int? = null,
    @SerializedName("file_limits")
    val fileLimits: Int? = null,
    @SerializedName("ref")
    val ref: String? = null,
    @SerializedName("total_tasks")
    val totalTasks: Int? = null,
    @SerializedName("success_tasks")
    val successTasks: Int? = null
)
