/*
 * Body of a knowledge base update request; Gson writes projectId under the JSON key project_id.
 */
package com.gitlab.norvanor.client

import com.google.gson.annotations.SerializedName

data class KnowledgeBaseUpdateReq(
    @SerializedName("project_id")
    val projectId: String,
)
