// Test helper: the start in-process on a folder of its own, with the CodeRider server replacement on
// loopback and the settings pointing at it. Each test class runs in a JVM of its own (pom: reuseForks=false).
import servers.CodeRiderServer
import servers.serve
import start.HostProject
import start.command
import start.start
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.OutputStream
import java.io.PrintStream
import java.nio.file.Files
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

class Harness(files: Map<String, String> = emptyMap(), settings: Map<String, Any?> = emptyMap()) {
    val server = CodeRiderServer("http://127.0.0.1:1")
    val http = serve("coderider", 0, server.routes())
    val host = "http://127.0.0.1:${http.address.port}"
    val sink = servers.AnalyticsSink()
    val sinkHttp = serve("analytics", 0, sink.routes())
    val folder: File = Files.createTempDirectory("project").toFile()
    private val printed = ByteArrayOutputStream()
    val project: HostProject

    init {
        val original = System.out
        System.setOut(PrintStream(object : OutputStream() {
            override fun write(b: Int) = synchronized(printed) { printed.write(b); original.write(b) }
        }, true))
        val config = Files.createTempDirectory("config").toFile()
        System.setProperty("idea.config.path", config.path)
        File(config, "options").mkdirs()
        File(config, "options/cockpit-plugin-configure-1.7.1.json")
            .writeText(com.google.gson.Gson().toJson(mapOf("coderiderServerHost" to host, "gitforgeAssistantHost" to host,
                "analyticsServerUrl" to "http://127.0.0.1:${sinkHttp.address.port}/sa?project=production") + settings))
        files.forEach { (path, text) -> File(folder, path).apply { parentFile.mkdirs() }.writeText(text) }
        (settings["coderiderAuthToken"] as? String)?.let { server.tokens[it] = settings["gitlabPAT"] as String }
        project = start(folder.canonicalFile)
    }

    companion object {
        /** A Kotlin file of a class and a function that uses it, for the editor tests. */
        const val SHAPES = "package app\n\nclass Circle(val radius: Double) {\n    fun area(): Double = radius * radius\n}\n\n" +
            "fun describe(circle: Circle): String {\n    return \"circle \" + circle.radius\n}\n"
        /** Settings of a user signed in with [pat]: a CodeRider token the server replacement knows, valid for a day. */
        fun signedIn(pat: String = "pat") = mapOf("gitlabPAT" to pat, "userName" to "ann", "userId" to "1", "coderiderAuthToken" to "t0",
            "coderiderAuthTokenExpiredAt" to LocalDateTime.now().plusDays(1).format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSSSS")))
    }

    /** Everything the start and the plugin printed so far. */
    val output: String get() = synchronized(printed) { printed.toString() }

    fun run(vararg lines: String) = lines.forEach { command(project, it) }

    /**
     * Runs `state` until [where] ("page": the tool window's, "tab": the selected editor tab's) was posted a message
     * of [type] printed after output position [from] that passes [test]; returns that message.
     */
    fun received(where: String, type: String, from: Int, test: (com.google.gson.JsonObject) -> Boolean = { true }): com.google.gson.JsonObject {
        val end = System.currentTimeMillis() + 30000
        while (System.currentTimeMillis() < end) {
            run("state")
            output.substring(from).lines().filter { it.startsWith("state: $where received window.postMessage(") && "\"type\":\"$type\"" in it }
                .map { com.google.gson.JsonParser.parseString(it.substringAfter("postMessage(").substringBeforeLast(", \"*\")")).asJsonObject }
                .lastOrNull { it.get("type")?.asString == type && test(it) }?.let { return it }
            Thread.sleep(100)
        }
        throw AssertionError("$where got no $type message in:\n${output.substring(from)}")
    }

    /** Waits until a printed line contains [text]; returns that line. */
    fun await(text: String, timeoutMs: Long = 15000): String {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            output.lines().lastOrNull { text in it }?.let { return it }
            Thread.sleep(50)
        }
        throw AssertionError("no line with \"$text\" in:\n$output")
    }
}
