// Stand-in for the servers the plugin calls: a CodeRider server replacement on loopback that keeps
// what it is sent in memory and answers from it. Its LLM is a plain stand-in: chat streams back the
// last user message's words, completion continues with the prefix's last line (its last lines, multi-line).
package servers

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger

private val gson = Gson()

/** What a handler answers: a status and a JSON body, or null when it streamed the answer itself. */
class Answer(val status: Int, val body: Any?)

fun ok(body: Any?) = Answer(200, body)
fun refused(status: Int, detail: String) = Answer(status, mapOf("detail" to detail))

/** A request as the handlers see it: method, path, query, headers and the parsed JSON body. */
class Call(val exchange: HttpExchange) {
    val method: String = exchange.requestMethod
    val path: String = exchange.requestURI.path
    val query: Map<String, String> = exchange.requestURI.rawQuery.orEmpty().split("&").filter { "=" in it }
        .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
    val text: String = exchange.requestBody.readBytes().decodeToString()
    val json: JsonObject by lazy { if (text.isBlank()) JsonObject() else JsonParser.parseString(text).asJsonObject }
    fun header(name: String): String? = exchange.requestHeaders.getFirst(name)

    /** Sends the header of a streamed answer; each [send] then writes one piece. */
    fun stream(contentType: String) {
        exchange.responseHeaders.add("Content-Type", contentType)
        exchange.sendResponseHeaders(200, 0)
    }

    fun send(piece: String) {
        exchange.responseBody.write(piece.toByteArray())
        exchange.responseBody.flush()
    }
}

/** The stand-in LLMs' input: the text of the last user message of a chat request, and its words. */
fun Call.lastUserMessage(): String = json.getAsJsonArray("messages").last { it.asJsonObject.get("role").asString == "user" }
    .asJsonObject.get("content").asString

fun String.words() = split(Regex("\\s+")).filter { it.isNotEmpty() }

/** Starts an HTTP server on loopback whose routes are "METHOD /path" (a trailing * matches any rest). */
fun serve(name: String, port: Int, routes: Map<String, (Call) -> Answer?>): HttpServer {
    System.setProperty("sun.net.httpserver.nodelay", "true") // a streamed piece goes out at once
    val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    server.executor = Executors.newCachedThreadPool()
    server.createContext("/") { exchange ->
        val call = Call(exchange)
        val handler = routes["${call.method} ${call.path}"]
            ?: routes.entries.firstOrNull { (key, _) -> key.endsWith("*") && "${call.method} ${call.path}".startsWith(key.dropLast(1)) }?.value
        val answer = try {
            handler?.invoke(call) ?: if (handler == null) Answer(404, mapOf("detail" to "no route")) else null
        } catch (e: Exception) {
            Answer(400, mapOf("detail" to (e.message ?: e.toString())))
        }
        println("$name: ${call.method} ${exchange.requestURI} -> ${answer?.status ?: "streamed"}")
        if (answer != null) {
            val bytes = (if (answer.body is String) answer.body else gson.toJson(answer.body)).toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(answer.status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            exchange.responseBody.write(bytes)
        }
        exchange.close()
    }
    server.start()
    println("$name: listening on http://127.0.0.1:${server.address.port}")
    return server
}

/**
 * The CodeRider server: sign-in, model settings, knowledge bases, instructions and the LLM.
 * [gitlabHost] is what it names as the GitLab instance; [tokenTtlSeconds] how long a sign-in lasts.
 */
class CodeRiderServer(val gitlabHost: String, val tokenTtlSeconds: Long = 3600, known: Map<String, String> = emptyMap()) {
    /** Personal access token -> user name (given at start; with none given, any non-empty token signs in). */
    val users = ConcurrentHashMap(known)
    private val seeded = known.isNotEmpty()
    /** Tokens it handed out -> the PAT they were given for. */
    val tokens = ConcurrentHashMap<String, String>()
    val rags = ConcurrentHashMap<String, JsonObject>()
    val instructions = ConcurrentHashMap<Int, JsonObject>()
    val requests = java.util.concurrent.CopyOnWriteArrayList<JsonObject>()
    /** Usage records it was sent: the event (the path's last part) with its fields. */
    val tracks = java.util.concurrent.CopyOnWriteArrayList<JsonObject>()
    private val ids = AtomicInteger()
    private val expiry = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSSSS")

    private fun signedIn(call: Call) = call.header("Authorization")?.removePrefix("Bearer ")?.let { tokens[it] } != null

    private fun signIn(call: Call): Answer {
        val pat = call.header("PRIVATE-TOKEN").orEmpty()
        if (pat.isEmpty() || (seeded && !users.containsKey(pat))) return refused(401, "401 Unauthorized: invalid token")
        val name = users.getOrPut(pat) { "user${users.size + 1}" }
        val token = UUID.randomUUID().toString()
        tokens[token] = pat
        val id = (users.keys.indexOf(pat) + 1).toString()
        return ok(mapOf("token" to token, "tokenExpiresAt" to LocalDateTime.now().plusSeconds(tokenTtlSeconds).format(expiry),
            "gitlabId" to id, "gitlabUserID" to id, "gitlabUserName" to name))
    }

    private fun config() = ok(mapOf(
        "registry_host" to "http://127.0.0.1", "gitlab_project_path" to "coderider/assets", "rag_server_endpoint" to "",
        "chat_models" to listOf("local/local-chat-model:latest", "maas/maas-chat-model"),
        "code_completion_models" to listOf("local/local-completion-model:latest", "maas/maas-completion-model"),
        "default_chat_model" to "maas/maas-chat-model", "default_code_model" to "maas/maas-completion-model",
        "gitlab_instance_host" to gitlabHost, "dashboard_open" to false,
        "llm_models_params" to listOf("local-chat-model:latest", "maas-chat-model", "local-completion-model:latest", "maas-completion-model").map {
            mapOf("name" to it, "provider" to it.substringBefore("-"), "temperature" to "0.2",
                "context_window" to mapOf("input" to "16000", "output" to "8192"))
        }))

    private fun rag(call: Call, change: (JsonObject) -> Unit): Answer {
        val rag = rags[call.json.get("project_id")?.asString ?: call.json.get("projectId").asString]
            ?: return ok(mapOf("success" to "false", "message" to "no such knowledge base"))
        change(rag)
        rag.addProperty("updated_at", LocalDateTime.now().toString())
        return ok(mapOf("success" to "true", "message" to "ok"))
    }

    private fun createRag(call: Call): Answer {
        val id = ids.incrementAndGet().toString()
        val url = call.json.get("url").asString
        rags[id] = JsonObject().apply {
            addProperty("project_id", id); addProperty("status", "DONE"); addProperty("path", url.substringAfter("://").substringAfter("/"))
            addProperty("name", call.json.get("name")?.asString); addProperty("kb_type", (call.json.get("kb_type") ?: call.json.get("kbType")).asString)
            addProperty("ref", call.json.get("ref")?.asString); addProperty("created_at", LocalDateTime.now().toString())
        }
        return ok(mapOf("success" to "true", "message" to "created"))
    }

    private fun instruction(call: Call, id: Int = ids.incrementAndGet()): Answer {
        val item = instructions.getOrPut(id) { JsonObject().apply { addProperty("id", id); addProperty("created_at", LocalDateTime.now().toString()) } }
        listOf("name", "description", "prompt", "type").forEach { key -> call.json.get(key)?.let { item.add(key, it) } }
        item.addProperty("updated_at", LocalDateTime.now().toString())
        return ok(item)
    }

    /** The stand-in LLM's chat: the last user message's words, one chunk a word, then the usage. */
    private fun chat(call: Call): Answer? {
        requests += call.json
        val question = call.lastUserMessage()
        val words = question.words()
        call.stream("text/event-stream")
        val id = UUID.randomUUID().toString()
        words.forEachIndexed { i, word ->
            Thread.sleep(10) // a word at a time, so a stream can be stopped midway
            val delta = mapOf("role" to "assistant", "content" to if (i == 0) word else " $word")
            call.send("data: ${gson.toJson(mapOf("id" to id, "choices" to listOf(mapOf("index" to 0, "delta" to delta))))}\n\n")
        }
        val usage = mapOf("prompt_tokens" to question.length, "completion_tokens" to words.size, "total_tokens" to question.length + words.size)
        call.send("data: ${gson.toJson(mapOf("id" to id, "choices" to listOf(mapOf("index" to 0, "delta" to mapOf("content" to ""), "finish_reason" to "stop")), "usage" to usage))}\n\n")
        return null
    }

    /**
     * The stand-in LLM's completion: the prefix's last non-blank line, as the next line; where a new line
     * does not stop it (multi-line), the prefix's last lines after its last blank line.
     */
    private fun complete(call: Call): Answer {
        requests += call.json
        val prefix = call.json.getAsJsonObject("extra")?.get("prefix")?.asString ?: call.json.get("prompt").asString
        val text = if (call.json.getAsJsonArray("stop")?.any { it.asString == "\n" } == false) prefix.trimEnd().substringAfterLast("\n\n").trim()
            else prefix.lines().lastOrNull { it.isNotBlank() }?.trim().orEmpty()
        return ok(mapOf("id" to UUID.randomUUID().toString(), "choices" to listOf(mapOf("index" to 0, "text" to text, "finish_reason" to "stop")),
            "usage" to mapOf("prompt_tokens" to prefix.length, "completion_tokens" to text.length)))
    }

    fun routes(): Map<String, (Call) -> Answer?> = mapOf(
        "GET /api/v1/public/config" to { _ -> ok(mapOf("gitlab_instance_host" to gitlabHost)) },
        "POST /api/v1/auth/jwt" to ::signIn,
        "GET /api/v1/config" to { call -> if (signedIn(call)) config() else refused(401, "401 Unauthorized") },
        "GET /api/v1/rag/status" to { _ -> ok(JsonArray().apply { rags.values.forEach { add(it) } }) },
        "POST /api/v1/rag/create" to ::createRag,
        "POST /api/v1/rag/update" to { call -> rag(call) { it.addProperty("status", "DONE") } },
        "POST /api/v1/rag/name/update" to { call -> rag(call) { it.addProperty("name", call.json.get("name")?.asString) } },
        "POST /api/v1/rag/delete" to { call -> rag(call) { rags.remove(it.get("project_id").asString) } },
        "POST /api/v1/instruction/create" to { call -> instruction(call) },
        "GET /api/v1/instruction/get" to { call -> instructions[call.query.getValue("id").toInt()]?.let { ok(it) } ?: refused(404, "no such instruction") },
        "PUT /api/v1/instruction/update" to { call -> instruction(call, call.json.get("id").asInt) },
        "DELETE /api/v1/instruction/delete" to { call -> ok(mapOf("deleted" to (instructions.remove(call.query.getValue("id").toInt()) != null))) },
        "GET /api/v1/instructions" to { call -> ok(mapOf("data" to instructions.values.filter { it.get("name").asString.contains(call.query["name"].orEmpty()) })) },
        "POST /api/v1/llm/v1/chat/completions" to ::chat,
        "POST /api/v1/llm/v1/completions" to ::complete,
        "POST /api/v1/track/*" to { call ->
            if (!signedIn(call)) refused(401, "401 Unauthorized")
            else ok(mapOf("success" to tracks.add(call.json.apply { addProperty("event", call.path.substringAfterLast("/")) })))
        },
    )
}

/** Starts the servers: `servers.MainKt <coderider port> <gitlab port> <analytics port> [--seed <gitlab json>] [user=token ...]`. */
fun main(args: Array<String>) {
    val coderiderPort = args.getOrNull(0)?.toInt() ?: 18080
    val gitlabPort = args.getOrNull(1)?.toInt() ?: 18081
    val users = args.drop(2).filter { "=" in it }.associate { it.substringAfter("=") to it.substringBefore("=") }
    serve("coderider", coderiderPort, CodeRiderServer("http://127.0.0.1:$gitlabPort", known = users).routes())
    serve("gitlab", gitlabPort, GitLabServer(seed(args)).routes())
    serve("analytics", args.getOrNull(2)?.toIntOrNull() ?: 18082, AnalyticsSink().routes())
}
