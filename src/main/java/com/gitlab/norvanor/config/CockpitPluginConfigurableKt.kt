@file:JvmName("CockpitPluginConfigurableKt")

package com.gitlab.norvanor.config

import com.gitlab.norvanor.constants.logger
import com.gitlab.norvanor.utils.getRag
import com.intellij.openapi.project.Project
import git4idea.repo.GitRepositoryManager

fun getRemoteRepositoryUrl(project: Project): String? {
    try {
        val repositoryManager = GitRepositoryManager.getInstance(project)
        repositoryManager.repositories.forEach { repository ->
            repository.remotes.forEach { remote ->
                val urls = remote.urls
                if (urls.isNotEmpty()) {
                    val state = CockpitConfiguration.getInstance().state
                    // The scheme is stripped, so the host matches by substring in both HTTP and
                    // SSH remote URLs.
                    val host = state.gitlabHost.substringAfter("://")
                    // The first matching URL wins, in repository order and then remote order.
                    val matchingUrl = urls.find {
                        it.contains(host)
                    }
                    if (matchingUrl != null) {
                        return matchingUrl
                    }
                }
            }
        }
    } catch (e: Throwable) {
        logger.error(e)
    }
    return null
}

fun getKbId(project: Project): String? {
    val rag = getRag(project)
    // Null when the project has no rag.
    return rag?.projectId
}
