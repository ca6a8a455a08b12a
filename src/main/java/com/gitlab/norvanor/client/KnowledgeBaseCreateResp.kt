package com.gitlab.norvanor.client

/**
 * Answer of the knowledge base calls; success is the string "true" when the call worked.
 */
data class KnowledgeBaseCreateResp(val success: String, val message: String?)
