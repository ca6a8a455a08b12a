package com.gitlab.norvanor.services

import com.gitlab.norvanor.common.GetResponse
import com.gitlab.norvanor.config.CockpitConfiguration
import com.gitlab.norvanor.utils.sendToWebview
import com.intellij.openapi.project.Project

object IssueHandler {
    /**
     * Readies the web view's /issue_mr page: sends issueMrInit with the GitLab host, the signed-in user
     * and the workspace's GitLab project (null without a GitLab remote), whose issues and merge
     * requests the page then asks for.
     */
    fun initIssueMr(project: Project) {
        val state = CockpitConfiguration.getInstance().state
        val payload = mapOf(
            "gitlabHost" to state.gitlabHost,
            "userName" to state.userName,
            "projectName" to GitlabService.projectPath(project)
        )
        sendToWebview(GetResponse("issueMrInit", payload), project)
    }
}
