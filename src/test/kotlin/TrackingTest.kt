// Usage tracking from the start: the analytics events reach the sink replacement through the SDK, and the
// usage records reach the CodeRider server replacement.
import com.google.gson.JsonObject
import com.gitlab.norvanor.autocomplete.AutocompleteService
import com.gitlab.norvanor.services.TrackService
import com.gitlab.norvanor.toolWindow.cockpitToolWindowFactory
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.MethodOrderer
import org.junit.jupiter.api.Order
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestMethodOrder

/**
 * The ordered tests share one harness and the login state that earlier tests leave behind.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation::class)
class TrackingTest {
    companion object {
        val h = Harness(mapOf("Main.kt" to "fun main() {\n    val greeting = \"hi\"\n}\n"))

        /**
         * Polls up to 600 times at 50 ms, about 30 seconds, and returns the first non-null value.
         */
        fun <T> poll(what: String, get: () -> T?): T {
            repeat(600) { get()?.let { return it }; Thread.sleep(50) }
            throw AssertionError("no $what in ${h.sink.events} / ${h.server.tracks}")
        }

        /**
         * Takes the last matching sink event, so a repeated event gives its newest occurrence.
         */
        fun event(name: String): JsonObject = poll(name) { h.sink.events.lastOrNull { it.get("event").asString == name } }
        fun record(name: String): JsonObject = poll(name) { h.server.tracks.lastOrNull { it.get("event").asString == name } }
        /**
         * Reads a property from the event's properties object as a string.
         */
        fun JsonObject.prop(key: String): String = getAsJsonObject("properties").get(key).asString

        /**
         * savePAT false keeps the token out of the stored settings for this login.
         */
        fun login() = h.run("""page {"command":"loginViaPAT","coderiderHost":"${h.host}","token":"tok","savePAT":false}""")
    }

    @Test @Order(0)
    fun `tracking works where the hardware probes fail`() {
        ProcessBuilder("true").start().waitFor() // processes are set up for this machine before the name changes
        val os = System.getProperty("os.name")
        // The original name is restored in finally, even if activation throws.
        System.setProperty("os.name", "Windows 11") // no wmic here, so the Windows probes fail
        try {
            TrackService.activate()
        } finally {
            System.setProperty("os.name", os)
        }
        // A failed probe leaves cpu_brand as an empty string, and the event is still sent.
        assertEquals("", event("Activate").prop("cpu_brand"))
        // Clearing the sink means the Activate checked after login in test 1 is a new one.
        h.sink.events.clear()
    }

    @Test @Order(1)
    fun `log in sends the activation and closing the chat window the time spent on it`() {
        login()
        // The activation sent at login carries distinct_id 1:1, which test 2 expects on every
        // event.
        assertEquals("1:1", event("Activate").get("distinct_id").asString)
        h.await("CodeRider: LOGGED_IN")
        // This sleep ensures at least 200 ms on the chat page, which the duration check below
        // depends on.
        Thread.sleep(200)
        // The Log Out answer is queued before the widget click opens its popup. Logging out leaves
        // the chat page, which sends PageLeave.
        h.run("answer Log Out", "widget gitlab.CockpitWidget")
        val leave = event("PageLeave")
        assertEquals("chat", leave.prop("view_type"))
        assertTrue(leave.prop("duration").toLong() >= 200)
        h.await("status bar: gitlab.CockpitWidget = CodeRider: NEEDS_LOGIN") // the login page is back
    }

    @Test @Order(2)
    fun `chat, feedback, code blocks, completions and tokens are tracked with the user and the model`() {
        login()
        h.await("CodeRider: LOGGED_IN")
        h.run("page {\"command\":\"mounted\"}", """page {"command":"chatSubmit","payload":{"text":"say one two","displayText":"say one two"}}""")
        val chat = "maas/maas-chat-model"
        assertEquals(chat, event("TokenUsage").prop("model"))
        h.run("wait 300", "state")
        // Takes the id of the last finished assistant message in the output, which is the answer
        // just received.
        val id = Regex("\"msgId\":\"(\\w+)\",[^}]*\"speaker\":\"assistant\",\"status\":\"finished\"").findAll(h.output).last().groupValues[1]
        // "good" is tracked as praise, and a copy of type codeBlock is tracked as code usage
        // "copy".
        h.run("""page {"command":"good","msgId":"$id"}""", """page {"command":"copy","text":"x","msgId":"$id","type":"codeBlock"}""")
        assertEquals("praise", event("ChatFeedback").prop("feedback"))
        assertEquals("copy", event("CodeBlock").prop("code_usage"))
        h.run("action cockpit.NewConversationAction")
        assertEquals("chat", event("CommandUsage").prop("command"))
        h.run("open Main.kt", "caret 40", "type \\n    val x = greeting")
        event("CompletionDisplay")
        // pendingCompletion is set only after the display event, so accepting before it exists
        // would find nothing to accept.
        poll("pending completion") { h.project.getService(AutocompleteService::class.java)!!.pendingCompletion } // set after the event is sent
        h.run("action cockpit.AcceptAutocompleteAction")
        val code = "maas/maas-completion-model"
        assertEquals(code, event("CompletionApprove").prop("model"))
        // Every event carries the user id. Events whose names begin with Completion carry the
        // completion model; the rest carry the chat model.
        for (name in listOf("TTFT", "TokenUsage", "ChatFeedback", "CodeBlock", "CommandUsage", "CompletionDisplay", "CompletionApprove")) {
            assertEquals("1:1", event(name).get("distinct_id").asString, name)
            assertEquals(if (name.startsWith("Completion")) code else chat, event(name).prop("model"), name)
        }
        // The server-side usage records carry the same models as the analytics events.
        for ((name, model) in listOf("command_usage" to chat, "chat_ttft" to chat, "token_usage" to chat,
                "code_completion_suggested" to code, "code_completion_adopted" to code))
            assertEquals(model, record(name).get("model").asString, name)
    }

    @Test @Order(3)
    fun `one ten-minute timer records the usage while logged in, however often the window is shown`() {
        val timer = cockpitToolWindowFactory!!.trackTimer!!
        // A delay of 600000 ms is ten minutes.
        assertEquals(600_000, timer.delay)
        h.run("toolwindow hide CodeRider", "toolwindow show CodeRider", "toolwindow hide CodeRider", "toolwindow show CodeRider", "wait 300")
        // Hiding and showing the window twice still leaves the same running timer, not a new one.
        assertTrue(timer === cockpitToolWindowFactory!!.trackTimer && timer.isRunning)
        // The listeners are fired directly instead of waiting ten minutes.
        timer.actionListeners.forEach { it.actionPerformed(null) }
        // One tick records the full 600 seconds of the delay.
        assertEquals(600, record("usage_duration").get("seconds").asInt)
        h.run("answer Log Out", "widget gitlab.CockpitWidget")
        h.await("Popup [CodeRider] [Log Out] -> Log Out")
        Thread.sleep(500)
        // After logout a tick adds no record, so the count stays at one.
        timer.actionListeners.forEach { it.actionPerformed(null) }
        Thread.sleep(500)
        assertEquals(1, h.server.tracks.count { it.get("event").asString == "usage_duration" })
    }
}
