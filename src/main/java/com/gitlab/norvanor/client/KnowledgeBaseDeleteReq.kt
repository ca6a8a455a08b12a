/*
 * Body of a knowledge base delete request; Gson writes projectId under the JSON key project_id.
 */
package com.gitlab.norvanor.client

import com.google.gson.annotations.SerializedName

data class KnowledgeBaseDeleteReq(
    @SerializedName("project_id")
    val projectId: String,
)
