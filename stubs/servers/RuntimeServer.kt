// Stand-in for the local model runtime (the product's own `cli serve`, which can't be had): the calls the plugin
// makes on localhost:21318. Pulled models are kept on disk, in the namespace's folder beside the runtime's script, and
// listed; chat streams back the last user message's words, completion repeats the last line before the prompt's fill-in hole.
package servers

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File
import java.security.MessageDigest
import java.time.OffsetDateTime
import java.util.concurrent.ConcurrentHashMap

class RuntimeServer(val namespace: String, val registry: String) {
    /** Pulled models by name, as `/api/tags` lists them. */
    val models = ConcurrentHashMap<String, JsonObject>()
    private val gson = Gson()
    private val saved = File(File(System.getProperty("runtime.cli", "runtime")).absoluteFile.parentFile, "$namespace/models.json")

    init {
        if (saved.exists()) JsonParser.parseString(saved.readText()).asJsonObject.entrySet().forEach { (name, model) -> models[name] = model.asJsonObject }
    }

    private fun pull(call: Call): Answer? {
        val model = call.json.get("model").asString
        val digest = "sha256:" + sha256("$registry/$namespace/$model")
        val total = model.length * 1024L
        call.stream("application/x-ndjson")
        call.send(gson.toJson(mapOf("status" to "pulling manifest")) + "\n")
        for (completed in listOf(0L, total / 2, total)) call.send(gson.toJson(mapOf("status" to "pulling ${digest.take(19)}", "digest" to digest, "total" to total, "completed" to completed)) + "\n")
        // The family is the name's first part, as the CodeRider replacement names its providers.
        models[model] = JsonObject().apply {
            addProperty("name", model); addProperty("model", model); addProperty("digest", digest); addProperty("size", total)
            add("details", JsonObject().apply { addProperty("family", model.substringBefore("-")); addProperty("format", "gguf") })
        }
        saved.parentFile.mkdirs()
        saved.writeText(gson.toJson(models))
        call.send(gson.toJson(mapOf("status" to "success")) + "\n")
        return null
    }

    private fun chat(call: Call): Answer? {
        val model = call.json.get("model").asString
        if (!models.containsKey(model)) return refused(404, "model \"$model\" not found, try pulling it first")
        val words = call.lastUserMessage().words()
        call.stream("application/x-ndjson")
        fun line(content: String, done: Boolean, extra: Map<String, Any> = emptyMap()) = call.send(gson.toJson(mapOf("model" to model,
            "created_at" to OffsetDateTime.now().toString(), "message" to mapOf("role" to "assistant", "content" to content), "done" to done) + extra) + "\n")
        words.forEachIndexed { i, word -> line(if (i == 0) word else " $word", false) }
        line("", true, mapOf("prompt_eval_count" to words.size, "eval_count" to words.size, "prompt_eval_duration" to 1, "eval_duration" to 1,
            "total_duration" to 2, "load_duration" to 0))
        return null
    }

    private fun complete(call: Call): Answer {
        val model = call.json.get("model").asString
        if (!models.containsKey(model)) return refused(404, "model \"$model\" not found, try pulling it first")
        val prompt = call.json.get("prompt").asString
        // A fill-in-the-middle prompt: the line before the hole.
        val text = prompt.split("<SUF>", "<|fim_suffix|>", "<｜fim▁hole｜>").first().lines().lastOrNull { it.isNotBlank() }?.trim().orEmpty()
        return ok(mapOf("id" to sha256(prompt).take(12), "model" to model, "choices" to listOf(mapOf("index" to 0, "text" to text, "finish_reason" to "stop")),
            "usage" to mapOf("prompt_tokens" to prompt.length, "completion_tokens" to text.length)))
    }

    fun routes(): Map<String, (Call) -> Answer?> = mapOf(
        "GET /api/up" to { _ -> ok(mapOf("status" to "ok")) },
        "GET /api/tags" to { _ -> ok(mapOf("models" to models.values)) },
        "POST /api/pull" to ::pull,
        "POST /api/chat" to ::chat,
        "POST /v1/completions" to ::complete,
    )

    companion object {
        /** `servers.RuntimeServer serve --namespace <assets project> --registry <host>`, as the plugin starts the runtime. */
        @JvmStatic
        fun main(args: Array<String>) {
            require(args.firstOrNull() == "serve") { "usage: serve --namespace <path> --registry <host>" }
            val option = { name: String -> args[args.indexOf(name) + 1] }
            serve("runtime", 21318, RuntimeServer(option("--namespace"), option("--registry")).routes())
        }
    }
}

fun sha256(text: String): String = MessageDigest.getInstance("SHA-256").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }

/** The released runtime asset: a script that starts [RuntimeServer] with this JVM's java and class path. */
fun runtimeScript() = "#!/bin/sh\nexec '${System.getProperty("java.home")}/bin/java' -Druntime.cli=\"\$0\" " +
    "-cp '${System.getProperty("java.class.path")}' servers.RuntimeServer \"\$@\"\n"
