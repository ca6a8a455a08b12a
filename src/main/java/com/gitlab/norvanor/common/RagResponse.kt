/*
 * Wraps a nullable RagNode list, so callers must handle both null and empty.
 */
package com.gitlab.norvanor.common

data class RagResponse(
    val nodes: List<RagNode>?
)
