/*
 * Body of a knowledge base rename request, keyed by project_id, with a name that may be null.
 */
package com.gitlab.norvanor.client

import com.google.gson.annotations.SerializedName

data class KnowledgeBaseNameUpdateReq(
    @SerializedName("project_id")
    val projectId: String,
    val name: String?,
)
