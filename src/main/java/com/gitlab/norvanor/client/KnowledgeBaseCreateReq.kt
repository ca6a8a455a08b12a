package com.gitlab.norvanor.client

import com.gitlab.norvanor.common.KBType
import com.google.gson.annotations.SerializedName

/**
 * Body of POST /api/v1/rag/create; kbType goes out as "filebase" or "codebase".
 */
data class KnowledgeBaseCreateReq(
    val url: String,
    val name: String?,
    @SerializedName("kb_type")
    val kbType: KBType,
    val ref: String?,
)
