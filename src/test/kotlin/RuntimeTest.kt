// The local model runtime from the start: the GitLab replacement serves its release, the plugin installs the script
// into the user's home (a folder of the test's), starts it with screen and pulls the models; the test stops it.
import com.gitlab.norvanor.chat.currentArch
import com.gitlab.norvanor.chat.currentPlatform
import com.gitlab.norvanor.chat.getDownloadUrl
import com.gitlab.norvanor.chat.getJettyNewestSha
import com.gitlab.norvanor.chat.isJettyInstalledFinished
import com.gitlab.norvanor.common.CustomException
import com.gitlab.norvanor.config.CockpitConfiguration
import com.google.gson.Gson
import com.google.gson.JsonParser
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.MethodOrderer
import org.junit.jupiter.api.Order
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestMethodOrder
import servers.GitLabServer
import servers.runtimeScript
import servers.serve
import servers.sha256
import java.io.File
import java.net.Socket
import java.net.URL
import java.nio.file.Files

@TestMethodOrder(MethodOrderer.OrderAnnotation::class)
class RuntimeTest {
    companion object {
        /**
         * This runs once, before any test, so every path the plugin derives from user.home lands
         * in this folder. The canonical path is the form that stop() looks for in process command
         * lines.
         */
        val home: File = Files.createTempDirectory("home").toFile().canonicalFile.also { System.setProperty("user.home", it.path) }
        /**
         * Port 0 lets the system choose a free port, and the host string is built from the port
         * actually bound. The user table maps the token "pat" to user "ann".
         */
        val gitlab = "http://127.0.0.1:${serve("gitlab", 0, GitLabServer(JsonParser.parseString("""{"users": {"pat": {"username": "ann"}}}""").asJsonObject).routes()).address.port}"
        val models = listOf("local-chat-model:latest", "local-completion-model:latest")
        /**
         * llmParamsJsonStr maps each model name to {"name": name, "provider": "local"}, which
         * makes both models local ones. The routed page command puts the harness on the chat page,
         * so that later chat commands apply to it.
         */
        val h = Harness(mapOf("A.kt" to "val a = 1\n"), mapOf("gitlabHost" to gitlab, "gitlabProjectPath" to "group/assets", "registryHost" to "http://127.0.0.1",
            "llmParamsJsonStr" to Gson().toJson(models.associateWith { mapOf("name" to it, "provider" to "local") })) + Harness.signedIn()
        ).also { it.run("page {\"command\":\"routed\",\"page\":\"/chat\"}") }

        /**
         * Reads the runtime's model list; it throws while nothing listens on 21318.
         */
        fun tags() = URL("http://localhost:21318/api/tags").readText()
        /**
         * True only when something accepts a connection on port 21318.
         */
        fun up() = runCatching { Socket("localhost", 21318).close() }.isSuccess

        /** Waits for a line with [text] printed after output position [from]. */
        fun after(from: Int, text: String) {
            // This polls up to 600 times at 100 ms, about 60 seconds. Only output after [from]
            // counts, so lines left by earlier tests cannot satisfy the wait.
            repeat(600) { if (h.output.substring(from).lines().any { text in it }) return else Thread.sleep(100) }
            throw AssertionError("no \"$text\" in ${h.output.substring(from)}")
        }

        /** Asks [text] in the chat with the local model; returns the output position before. */
        fun ask(text: String): Int = h.output.length.also {
            // The output length is taken before these commands run. The model is switched to the
            // local chat model first, and the 300 ms wait comes before the submit.
            h.run("page {\"command\":\"chatChangeModel\",\"key\":\"local/local-chat-model:latest\"}", "wait 300",
                "page {\"command\":\"chatSubmit\",\"payload\":{\"text\":\"$text\",\"displayText\":\"$text\"}}")
        }

        /** Stops the runtime (and its screen) this test's plugin started: the processes naming the test's home. */
        @AfterAll @JvmStatic
        fun stop() {
            // Only processes whose command line contains this test's home path are destroyed, so
            // runtimes belonging to other users or runs are left alone.
            ProcessHandle.allProcesses().filter { it.info().commandLine().orElse("").contains(home.path) }.forEach { it.destroy() }
            // Waits up to about 10 seconds for the port to close; it does not fail if the port
            // stays open.
            repeat(100) { if (up()) Thread.sleep(100) }
        }
    }

    @Test @Order(1)
    fun `the settings switches show or hide the local models`() {
        h.run("settings Chat/Model=local/")
        // The local model choice is rejected while both download switches are off.
        h.await("error: settings Chat/Model=local/") // hidden while the switch is off
        // The switches and the local models go in one settings command; each model becomes
        // selectable once its switch is on.
        h.run("settings Chat/Download local chat models=true ; Chat/Model=local/ ; " +
            "Code Completion/Download local completion models=true ; Code Completion/Model=local/")
        h.await("start: applied settings page")
        val state = CockpitConfiguration.getInstance().state
        assertEquals(listOf(true, true, "local/local-chat-model:latest", "local/local-completion-model:latest"),
            listOf(state.chatLocalModelDownloadEnabled, state.codeCompletionLocalModelDownloadEnabled, state.defaultModel, state.defaultCodeCompletionModel))
    }

    @Test @Order(2)
    fun `a runtime download cut short is not taken as installed`() {
        // This server declares a 1000-byte body but sends only the 10 bytes of "#!/bin/sh\n", so
        // the download ends early.
        val cut = serve("cut", 0, GitLabServer(JsonParser.parseString("""{"users": {"pat": {"username": "ann"}}}""").asJsonObject).routes() +
            ("GET /downloads/*" to { call -> call.exchange.sendResponseHeaders(200, 1000); call.send("#!/bin/sh\n"); null })) // ends early
        val state = CockpitConfiguration.getInstance().state
        // The plugin is pointed at the cutting server for this test only; the finally block
        // restores the real replacement for the tests that follow.
        state.gitlabHost = "http://127.0.0.1:${cut.address.port}"
        try {
            after(ask("cut short"), "progress: ended Downloading the local model runtime")
            assertEquals(null, state.cliLatestSHA) // so the next ask downloads it again
        } finally {
            state.gitlabHost = gitlab
            cut.stop(0)
        }
    }

    @Test @Order(3)
    fun `a local model before the install shows the wait dialog and installs, starts and pulls`() {
        // Precondition: no runtime is running yet, so this ask must install one.
        assertFalse(up())
        val from = ask("hello runtime")
        after(from, "Dialog [Please Wait]")
        after(from, "progress: ended Downloading chat model")
        // The script is installed under the test's home as .coderider/cli and must be executable,
        // with exactly the served content.
        val cli = File(home, ".coderider/cli")
        assertTrue(cli.canExecute())
        assertEquals(runtimeScript(), cli.readText())
        // The asset path is platform-arch followed by the SHA-256 of the script, and that hash is
        // what gets stored as cliLatestSHA.
        h.await("gitlab: GET /downloads/${currentPlatform()}-${currentArch()}/${sha256(runtimeScript())} -> 200")
        assertEquals(sha256(runtimeScript()), CockpitConfiguration.getInstance().state.cliLatestSHA)
        assertTrue("runtime: listening on http://127.0.0.1:21318" in File(home, ".coderider/jetty/logs/out.log").readText())
        // Each configured model must appear in the running runtime's tag list.
        models.forEach { assertTrue("\"model\":\"$it\"" in tags(), tags()) }
        h.await("progress: Downloading chat model... 50.00%") // the pull's progress lines
        h.await("progress: Downloading completion model... 100.00%")
    }

    @Test @Order(4)
    fun `chat with the local model streams from the runtime`() {
        val from = ask("local words here")
        // A partial streaming message with the first words arrives before the finished one with
        // the whole text.
        h.received("page", "chatMessages", from) { "\"status\":\"streaming\",\"text\":\"local words\"" in it.toString() }
        h.received("page", "chatMessages", from) { "\"status\":\"finished\",\"text\":\"local words here\"" in it.toString() }
        assertTrue(h.server.requests.none { it.has("messages") }) // the CodeRider server was not asked
    }

    @Test @Order(5)
    fun `completion with the local model comes from the runtime`() {
        // After typing and a 2-second pause, state prints the editor, including any inline
        // suggestion.
        h.run("open A.kt", "caret 10", "type val b = 2\\n", "wait 2000", "state")
        // The suggestion is rendered as an inlay after the typed line.
        h.await("CockpitCustomElementRenderer val b = 2")
        assertTrue("runtime: POST /v1/completions -> 200" in File(home, ".coderider/jetty/logs/out.log").readText())
    }

    @Test @Order(6)
    fun `a runtime started again pulls the models it lacks`() {
        stop()
        // Without its models file the restarted runtime has no models, so this ask must pull both
        // again.
        File(home, ".coderider/group/assets/models.json").delete() // the runtime kept none
        after(ask("pull again"), "progress: ended Downloading chat model")
        models.forEach { assertTrue("\"model\":\"$it\"" in tags(), tags()) }
    }

    @Test @Order(7)
    fun `an installed runtime that is not running is started and answers with the models it kept`() {
        stop()
        // Asking while the installed runtime is stopped brings up the wait dialog while the plugin
        // starts it.
        after(ask("again"), "Dialog [Please Wait]")
        // Waits up to about 10 seconds for the port to open.
        repeat(100) { if (!up()) Thread.sleep(100) }
        models.forEach { assertTrue("\"model\":\"$it\"" in tags(), tags()) }
        val from = ask("kept models here")
        h.received("page", "chatMessages", from) { "\"status\":\"finished\",\"text\":\"kept models here\"" in it.toString() }
        // The models kept from the last pull are served without a new pull.
        assertFalse("POST /api/pull" in File(home, ".coderider/jetty/logs/out.log").readText()) // not pulled again
        // Only one download line appears in the whole run, from test 3; the restarts reused the
        // installed script.
        assertEquals(1, h.output.lines().count { it.startsWith("gitlab: GET /downloads/") }) // not downloaded again
    }

    @Test @Order(8)
    fun `the asset is chosen by os and arch, the version read from its link, and readiness checked`() {
        // The token "pat" resolves to the replacement's release link, whose name is platform-arch.
        val link = getDownloadUrl("pat")!!
        assertEquals("${currentPlatform()}-${currentArch()}", link.name)
        val arch = System.getProperty("os.arch")
        // The JVM reports Intel as x86_64, and the asset name maps this to amd64; the original
        // value is put back afterwards.
        System.setProperty("os.arch", "x86_64") // as the JVM of an Intel Mac names it
        assertEquals("${currentPlatform()}-amd64", getDownloadUrl("pat")!!.name)
        System.setProperty("os.arch", arch)
        // The newest hash is read from the link and matches the served script.
        assertEquals(sha256(runtimeScript()), getJettyNewestSha(link.url))
        // A token the GitLab replacement does not know throws instead of giving a link.
        assertThrows(CustomException::class.java) { getDownloadUrl("unknown") }
        assertTrue(isJettyInstalledFinished())
        val state = CockpitConfiguration.getInstance().state
        // A stored hash that differs from the newest one means the install is not finished.
        state.cliLatestSHA = "older"
        assertFalse(isJettyInstalledFinished())
        // With the hash matching again, only the provider change below makes the check false.
        state.cliLatestSHA = sha256(runtimeScript())
        state.llmParamsJsonStr = Gson().toJson(models.associateWith { mapOf("name" to it, "provider" to "other") })
        assertFalse(isJettyInstalledFinished()) // a model of another family is not the one configured
    }
}
