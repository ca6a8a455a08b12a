package com.gitlab.norvanor.utils

import com.gitlab.norvanor.common.Rag
import com.gitlab.norvanor.config.CockpitConfiguration
import com.gitlab.norvanor.config.getRemoteRepositoryUrl
import com.intellij.openapi.project.Project

/**
 * The knowledge base whose path is the project's GitLab repository path ("group/project"), taken
 * from the first git remote on the GitLab host; null when there is none.
 */
fun getRag(project: Project): Rag? {
    val url = getRemoteRepositoryUrl(project) ?: return null
    val host = CockpitConfiguration.getInstance().state.gitlabHost.substringAfter("://")
    val path = url.substringAfter(host).trim('/', ':').removeSuffix(".git")
    return CockpitConfiguration.getInstance().rags?.firstOrNull { it.path == path }
}
