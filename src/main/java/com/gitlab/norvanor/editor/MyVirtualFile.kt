package com.gitlab.norvanor.editor

import com.google.gson.JsonObject
import com.intellij.testFramework.LightVirtualFile

/**
 * A GitLab issue or merge request (its REST JSON) opened as an editor tab named after its title.
 */
class MyVirtualFile(private val issuable: JsonObject) :
    LightVirtualFile(issuable.get("title")?.asString ?: "GitLab") {
    fun getIssuable(): JsonObject = issuable
}

/**
 * Only merge requests have a source branch.
 */
fun JsonObject.isMr(): Boolean = has("source_branch")
