/*
 * Bundles nine nullable strings such as project, scope, state, type and reviewer; none has a
 * default.
 */
package com.gitlab.norvanor.common

data class IssueDiffParams(
    val projectName: String?,
    val projectItemName: String?,
    val name: String?,
    val noItemText: String?,
    val scope: String?,
    val state: String?,
    val type: String?,
    val reviewer: String?,
    val projectMrId: String?)
