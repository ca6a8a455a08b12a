package com.gitlab.norvanor.services

import com.gitlab.norvanor.common.CustomException
import com.gitlab.norvanor.common.CustomQuery
import com.gitlab.norvanor.common.GetDiscussionsOptions
import com.gitlab.norvanor.common.GetResponse
import com.gitlab.norvanor.common.PageInfo
import com.gitlab.norvanor.config.CockpitConfiguration
import com.gitlab.norvanor.config.getRemoteRepositoryUrl
import com.gitlab.norvanor.constants.getIssueDiscussionsQuery
import com.gitlab.norvanor.constants.getMrDiscussionsQuery
import com.gitlab.norvanor.constants.newCreateNoteMutation
import com.gitlab.norvanor.editor.isMr
import com.gitlab.norvanor.utils.generateOkHttpClientBuilder
import com.gitlab.norvanor.utils.restMrKey
import com.gitlab.norvanor.utils.sendToWebview
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.intellij.openapi.project.Project
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.net.URLEncoder
import java.util.Collections

/**
 * Talks to GitLab (state.gitlabHost) with the user's token: the REST API for issue and merge request
 * lists and merge request diffs, GraphQL for discussions and notes. Failures throw CustomException.
 */
object GitlabService {
    /**
     * The latest diff version of each merge request fetched by getMrDiff, keyed by restMrKey.
     */
    val versionCache: MutableMap<String, JsonObject> = Collections.synchronizedMap(HashMap())

    private fun encode(text: String) = URLEncoder.encode(text, "UTF-8")

    private fun send(request: Request.Builder): JsonElement {
        val state = CockpitConfiguration.getInstance().state
        request.header("Authorization", "Bearer ${state.gitlabPAT}")
        generateOkHttpClientBuilder().build().newCall(request.build()).execute().use { response ->
            val body = response.body?.string() ?: ""
            if (!response.isSuccessful) throw CustomException("GitLab ${response.code}: $body")
            return JsonParser.parseString(body)
        }
    }

    private fun rest(path: String) =
        send(Request.Builder().url("${CockpitConfiguration.getInstance().state.gitlabHost}/api/v4/$path"))

    private fun graphql(query: String, variables: Map<String, Any?>): JsonObject {
        val body = Gson().toJson(mapOf("query" to query, "variables" to variables))
        val result = send(
            Request.Builder().url("${CockpitConfiguration.getInstance().state.gitlabHost}/api/graphql")
                .post(body.toRequestBody("application/json; charset=utf-8".toMediaType()))
        ).asJsonObject
        result.getAsJsonArray("errors")?.let { throw CustomException("GitLab: $it") }
        return result.getAsJsonObject("data")
    }

    /**
     * Path of the project the workspace's GitLab remote points at, e.g. "group/app" for
     * git@gitlab.local:group/app.git; null without such a remote.
     */
    fun projectPath(project: Project): String? {
        val host = CockpitConfiguration.getInstance().state.gitlabHost.substringAfter("://")
        return getRemoteRepositoryUrl(project)?.substringAfter(host)?.trimStart(':', '/')?.removeSuffix(".git")
    }

    /**
     * Path of an issuable's project, read from its web_url, e.g. "group/app" from
     * https://gitlab.local/group/app/-/issues/3.
     */
    private fun projectPath(issuable: JsonObject) =
        issuable.get("web_url").asString.substringAfter("://").substringAfter("/").substringBefore("/-/")

    private fun reply(query: CustomQuery, payload: Any, project: Project) =
        sendToWebview(GetResponse(query.command + "Response", payload, query.requestId), project)

    /**
     * Replies with the issues or merge requests (payload.type: "issues" or "merge_requests") of
     * payload.projectName, else of the workspace's project, filtered by scope, state and reviewer.
     */
    fun getIssue(query: CustomQuery, project: Project) {
        val params = query.payload
        val filters = listOfNotNull(
            params.scope?.let { "scope=${encode(it)}" },
            params.state?.let { "state=${encode(it)}" },
            params.reviewer?.let { "reviewer_username=${encode(it)}" }
        ).joinToString("&")
        val projectPath = params.projectName ?: projectPath(project)
        val items = rest("${projectPath?.let { "projects/${encode(it)}/" } ?: ""}${params.type ?: "issues"}?$filters")
        reply(query, items, project)
    }

    /**
     * Replies with the latest diff version of merge request payload.projectMrId (its iid) and caches it.
     */
    fun getMrDiff(query: CustomQuery, project: Project) {
        val params = query.payload
        val mrPath = "projects/${encode(params.projectName ?: projectPath(project)!!)}/merge_requests/${params.projectMrId}"
        val mr = rest(mrPath).asJsonObject
        val latest = rest("$mrPath/versions").asJsonArray.first().asJsonObject
        val version = rest("$mrPath/versions/${latest.get("id").asString}").asJsonObject
        versionCache[restMrKey(mr)] = version
        reply(query, version, project)
    }

    /**
     * All discussions of the issuable from options.endCursor on, page after page, in GraphQL form.
     */
    fun getDiscussions(options: GetDiscussionsOptions, isMr: Boolean): List<JsonObject> {
        val discussions = mutableListOf<JsonObject>()
        var cursor = options.endCursor
        do {
            val data = graphql(
                if (isMr) getMrDiscussionsQuery else getIssueDiscussionsQuery, mapOf(
                    "namespaceWithPath" to projectPath(options.issuable),
                    "iid" to options.issuable.get("iid").asString,
                    "afterCursor" to cursor
                )
            )
            val page = data.getAsJsonObject("project").getAsJsonObject(if (isMr) "mergeRequest" else "issue")
                .getAsJsonObject("discussions")
            page.getAsJsonArray("nodes").mapTo(discussions) { it.asJsonObject }
            val pageInfo = Gson().fromJson(page.get("pageInfo"), PageInfo::class.java)
            cursor = pageInfo.endCursor
        } while (pageInfo.hasNextPage)
        return discussions
    }

    /**
     * Adds a note to the issuable, as a reply in discussion replyId when given.
     */
    fun createNote(issuable: JsonObject, body: String, replyId: String?) {
        val type = if (issuable.isMr()) "MergeRequest" else "Issue"
        val variables = mapOf("issuableId" to "gid://gitlab/$type/${issuable.get("id").asString}", "body" to body, "replyId" to replyId)
        val errors = graphql(newCreateNoteMutation, variables).getAsJsonObject("createNote").getAsJsonArray("errors")
        if (errors != null && !errors.isEmpty) throw CustomException("GitLab: $errors")
    }
}
