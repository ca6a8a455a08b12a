// Stand-in for a GitLab instance: the REST and GraphQL calls the plugin makes, answered from issues,
// merge requests, their diff versions, discussions and notes kept in memory, seeded from a small JSON file.
package servers

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File
import java.net.URLDecoder
import java.time.OffsetDateTime
import java.util.concurrent.atomic.AtomicInteger

/**
 * The GitLab replacement. [seed]: `{"users": {"<token>": {"username", "name"}}, "projects": {"<group/app>": {"id",
 * "issues": [...], "merge_requests": [{..., "versions": [{"id", "diffs": [...]}]}]}}}`, where an issue or merge
 * request may carry `"discussions": [[{"author", "body"}, ...], ...]`. Discussions come [pageSize] a page.
 */
class GitLabServer(seed: JsonObject = JsonObject(), private val pageSize: Int = 20) {
    private val users = seed.getAsJsonObject("users") ?: JsonObject()
    val projects: JsonObject = seed.getAsJsonObject("projects") ?: JsonObject()
    /** "Issue/<id>" or "MergeRequest/<id>" -> its discussions, in GraphQL form. */
    val discussions = HashMap<String, MutableList<JsonObject>>()
    private val ids = AtomicInteger(100)

    init {
        for ((_, project) in projects.entrySet()) for (kind in listOf("issues", "merge_requests")) {
            project.asJsonObject.getAsJsonArray(kind)?.forEach { element ->
                val item = element.asJsonObject
                if (!item.has("id")) item.addProperty("id", ids.incrementAndGet())
                item.add("project_id", project.asJsonObject.get("id"))
                discussions[key(item, kind)] = (item.remove("discussions")?.asJsonArray ?: JsonArray()).map { notes ->
                    discussion().also { d -> notes.asJsonArray.forEach { notes(d).add(note(it.asJsonObject)) } }
                }.toMutableList()
            }
        }
    }

    private fun key(item: JsonObject, kind: String) = "${if (kind == "issues") "Issue" else "MergeRequest"}/${item.get("id").asString}"

    private fun discussion() = JsonObject().apply {
        val id = "gid://gitlab/Discussion/${ids.incrementAndGet()}"
        addProperty("id", id); addProperty("replyId", id); addProperty("createdAt", OffsetDateTime.now().toString())
        // Every discussion starts unresolved and resolvable, and no operation here resolves one.
        addProperty("resolved", false); addProperty("resolvable", true)
        add("notes", JsonObject().apply { add("nodes", JsonArray()) })
    }

    private fun notes(discussion: JsonObject) = discussion.getAsJsonObject("notes").getAsJsonArray("nodes")

    private fun note(from: JsonObject) = from.deepCopy().apply {
        addProperty("id", "gid://gitlab/Note/${ids.incrementAndGet()}"); addProperty("createdAt", OffsetDateTime.now().toString())
        if (!has("system")) addProperty("system", false)
    }

    /** The user whose personal access token the call carries. */
    private fun me(call: Call) = (call.header("Authorization")?.removePrefix("Bearer ") ?: call.header("PRIVATE-TOKEN"))
        ?.let { users.getAsJsonObject(it) }

    /** An issue or merge request as the REST API shows it: without its versions, with its web_url. */
    private fun view(call: Call, path: String, kind: String, item: JsonObject) = item.deepCopy().apply {
        remove("versions")
        // The web_url is built from the request's Host header, not from a configured external URL
        // as in GitLab.
        addProperty("web_url", "http://${call.header("Host")}/$path/-/$kind/${item.get("iid").asString}")
    }

    /**
     * Without a scope in the query this keeps every item, whereas GitLab's /issues and
     * /merge_requests lists default to the created_by_me scope.
     */
    private fun matches(item: JsonObject, query: Map<String, String>, me: String): Boolean {
        fun names(key: String) = item.getAsJsonArray(key)?.map { it.asJsonObject.get("username").asString }.orEmpty()
        val state = query["state"]
        return (state == null || state == "all" || item.get("state")?.asString == state) &&
            (query["reviewer_username"]?.let { it in names("reviewers") } ?: true) &&
            when (query["scope"]) {
                "created_by_me" -> item.getAsJsonObject("author")?.get("username")?.asString == me
                "assigned_to_me" -> me in names("assignees")
                else -> true
            }
    }

    /** GET /api/v4/[projects/<path>/]{issues|merge_requests}[/<iid>[/versions[/<id>]]]. */
    @Synchronized
    private fun rest(call: Call): Answer {
        // The refusal body carries a detail field, where GitLab answers a 401 with a message
        // field.
        val me = me(call)?.get("username")?.asString ?: return refused(401, "401 Unauthorized")
        val parts = call.exchange.requestURI.rawPath.removePrefix("/api/v4/").split("/").map { URLDecoder.decode(it, "UTF-8") }
        // Any path whose third part is releases gets the same fixed release, whatever the project
        // or the rest of the path, unlike GitLab, which answers per project.
        if (parts.getOrNull(2) == "releases") return release(call)
        val inProject = parts[0] == "projects"
        val kind = parts[if (inProject) 2 else 0]
        val paths = if (inProject) listOf(parts[1]) else projects.keySet().toList()
        if (paths.any { !projects.has(it) }) return refused(404, "404 Project Not Found")
        val items = paths.flatMap { path -> projects.getAsJsonObject(path).getAsJsonArray(kind)?.map { path to it.asJsonObject }.orEmpty() }
        // Lists come back whole and ignore page and per_page, unlike GitLab, which pages them 20
        // at a time by default.
        if (parts.size == (if (inProject) 3 else 1)) return ok(items.filter { matches(it.second, call.query, me) }.map { view(call, it.first, kind, it.second) })
        val (path, item) = items.firstOrNull { it.second.get("iid").asString == parts[3] } ?: return refused(404, "404 Not found")
        val versions = item.getAsJsonArray("versions") ?: JsonArray()
        return when (parts.size) {
            4 -> ok(view(call, path, kind, item))
            5 -> ok(versions.map { it.asJsonObject.deepCopy().apply { remove("diffs") } })
            else -> versions.firstOrNull { it.asJsonObject.get("id").asString == parts[5] }?.let { ok(it) } ?: refused(404, "404 Not found")
        }
    }

    /** POST /api/graphql: the discussions queries (a page from afterCursor on) and the CreateNote mutation. */
    @Synchronized
    private fun graphql(call: Call): Answer {
        val me = me(call) ?: return refused(401, "401 Unauthorized")
        val vars = call.json.getAsJsonObject("variables")
        fun text(name: String) = vars.get(name)?.takeUnless { it.isJsonNull }?.asString
        fun error(message: String) = ok(mapOf("errors" to listOf(mapOf("message" to message))))
        return when (val operation = Regex("(query|mutation)\\s+(\\w+)").find(call.json.get("query").asString)?.groupValues?.get(2)) {
            "GetMrDiscussions", "GetIssueDiscussions" -> {
                val kind = if (operation == "GetMrDiscussions") "merge_requests" else "issues"
                val project = projects.getAsJsonObject(text("namespaceWithPath")) ?: return error("no project ${text("namespaceWithPath")}")
                val item = project.getAsJsonArray(kind)?.map { it.asJsonObject }?.firstOrNull { it.get("iid").asString == text("iid") }
                    ?: return error("no $kind ${text("iid")}")
                val all = discussions.getValue(key(item, kind))
                val from = text("afterCursor")?.toInt() ?: 0
                val to = minOf(from + pageSize, all.size)
                // The cursor is the plain index of the next discussion as a string, so a first
                // page of 20 ends at "20", where GitLab hands out opaque cursors.
                val page = mapOf("pageInfo" to mapOf("hasNextPage" to (to < all.size), "endCursor" to to.toString()), "nodes" to all.subList(from, to))
                ok(mapOf("data" to mapOf("project" to mapOf("id" to "gid://gitlab/Project/${project.get("id")}",
                    (if (kind == "issues") "issue" else "mergeRequest") to mapOf("discussions" to page)))))
            }
            "CreateNote" -> {
                val list = discussions[text("issuableId")!!.removePrefix("gid://gitlab/")] ?: return error("no such issuable ${text("issuableId")}")
                val discussion = text("replyId")?.let { id -> list.firstOrNull { it.get("id").asString == id } ?: return error("no discussion $id") }
                    ?: discussion().also { list += it }
                val note = note(JsonObject().apply { add("author", me); addProperty("body", text("body")) })
                notes(discussion).add(note)
                ok(mapOf("data" to mapOf("createNote" to mapOf("errors" to JsonArray(), "note" to note))))
            }
            else -> error("unknown operation $operation")
        }
    }

    /** Any project's latest release: the local model runtime, a link per os-arch, its version (the link's last part) the script's hash. */
    private fun release(call: Call) = ok(mapOf("tag_name" to "latest", "assets" to mapOf("links" to listOf("darwin", "windows", "linux")
        .flatMap { os -> listOf("amd64", "arm64").map { mapOf("name" to "$os-$it", "url" to "http://${call.header("Host")}/downloads/$os-$it/${sha256(runtimeScript())}") } })))

    fun routes(): Map<String, (Call) -> Answer?> = mapOf(
        "GET /downloads/*" to { call -> if (me(call) == null) refused(401, "401 Unauthorized") else ok(runtimeScript()) },
        "GET /api/v4/projects/*" to ::rest,
        "GET /api/v4/issues" to ::rest,
        "GET /api/v4/merge_requests" to ::rest,
        "POST /api/graphql" to ::graphql,
    )
}

/** The JSON file after `--seed` in the servers' arguments, parsed; empty without one. */
fun seed(args: Array<String>): JsonObject = args.indexOf("--seed").takeIf { it >= 0 }
    ?.let { JsonParser.parseString(File(args[it + 1]).readText()).asJsonObject } ?: JsonObject()
