// Login, account, tool window, status bar and settings page from the start, in one project whose
// login state moves from test to test.
import com.gitlab.norvanor.config.CockpitConfiguration
import com.gitlab.norvanor.config.CockpitPluginConfigurable
import com.gitlab.norvanor.toolWindow.cockpitChatWindows
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.MethodOrderer
import org.junit.jupiter.api.Order
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestMethodOrder
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import javax.swing.SwingUtilities

@TestMethodOrder(MethodOrderer.OrderAnnotation::class)
class LoginJobsTest {
    companion object {
        /**
         * The project starts with a saved PAT but no CodeRider token, so test 1 sees a logged-out
         * state while test 2 can still read "last-pat".
         */
        val h = Harness(mapOf("A.kt" to "class A {\n    fun f() {\n    }\n}\n"), mapOf("gitlabPAT" to "last-pat"))
        /**
         * This is read fresh on each use, so tests see settings changed by the plugin or by a
         * login.
         */
        val state: CockpitConfiguration.PluginState get() = CockpitConfiguration.getInstance().state

        /** The lines printed after [mark] once one holds [text]. */
        fun after(mark: Int, text: String): String {
            // 200 tries 50 ms apart give up after about 10 seconds. The whole output since the
            // mark is returned, not only the matching line.
            repeat(200) {
                val out = h.output.substring(mark)
                if (out.lines().any { text in it }) return out
                Thread.sleep(50)
            }
            throw AssertionError("no line with \"$text\" after the mark in:\n${h.output.substring(mark)}")
        }

        /** Runs [lines], then `state`, and returns what was printed from the first line on. */
        fun runState(vararg lines: String): String {
            val mark = h.output.length
            // The 300 ms wait lets asynchronous replies print before the state dump. The "settings
            // pages" line then serves as the signal that the dump has been printed.
            h.run(*lines, "wait 300", "state")
            return after(mark, "state: settings pages")
        }

        fun login(token: String, savePAT: Boolean, host: String = h.host) {
            val mark = h.output.length
            h.run("""page {"command":"loginViaPAT","coderiderHost":"$host","token":"$token","savePAT":$savePAT}""")
            after(mark, "CodeRider: LOGGED_IN")
        }
    }

    @Test @Order(1)
    fun `with no login the tool window shows the login page and the widget asks for a login`() {
        // The page's mounted message makes it push its route, status and theme. The test expects
        // the login route and no inlays while logged out.
        val out = runState("open A.kt", "page {\"command\":\"mounted\"}")
        assertTrue("state: status bar {gitlab.CockpitWidget=CodeRider: NEEDS_LOGIN}" in out && "state: inlay" !in out, out)
        assertTrue("""{"type":"route","path":"/login"}""" in out && """{"type":"globalStatus","status":{"os":""" in out, out)
        assertTrue("""{"type":"theme","variables":{"--vscode-editor-background":""" in out, out)
        h.await("browser: load http://coderider/norvanor.html 200 ")
    }

    @Test @Order(2)
    fun `the login page's messages are answered`() {
        val out = runState(
            """page {"command":"getPublicConfig","requestId":"r1","payload":{"instanceUrl":"${h.host}/"}}""",
            """page {"command":"loginDiscoverServers","url":"http://127.0.0.1:1"}""",
            """page {"command":"loginDiscoverServers","url":"${h.host}"}""", "wait 500",
            """page {"command":"getConfigCodeRiderHost","requestId":"r2"}""",
            """page {"command":"getLastPAT","requestId":"r3"}""", """page {"command":"clearLastPAT"}""",
            """page {"command":"getLastPAT","requestId":"r4"}""",
            """page {"command":"setItem","requestId":"r5","payload":{"key":"k","value":"v"}}""",
            """page {"command":"getItem","requestId":"r6","payload":{"key":"k"}}""",
            """page {"command":"removeItem","requestId":"r7","payload":{"key":"k"}}""",
            """page {"command":"getItem","requestId":"r8","payload":{"key":"k"}}""",
            """page {"command":"routed","payload":{"path":"/login"}}""", "laf #202020")
        // Each expected reply carries the requestId of the message it answers. After clearLastPAT,
        // r4 gets an empty payload, and after removeItem, r8 gets no payload.
        for (reply in listOf(
            """{"type":"getPublicConfigResponse","payload":{"gitlab_instance_host":"http://127.0.0.1:1","gitlab_app_id":""},"requestId":"r1"}""",
            """{"type":"messageTip","level":"error","message":"Failed to connect""",
            """{"type":"loginServerDiscovery","server":{"gitlabUrl":"http://127.0.0.1:1"}}""",
            """{"type":"getConfigCodeRiderHostResponse","payload":{"host":"${h.host}"},"requestId":"r2"}""",
            """{"type":"getLastPATResponse","payload":{"pat":"last-pat"},"requestId":"r3"}""",
            """{"type":"getLastPATResponse","payload":{},"requestId":"r4"}""",
            """{"type":"getItemResponse","payload":"v","requestId":"r6"}""", """{"type":"getItemResponse","requestId":"r8"}""",
            """"--vscode-editor-background":"#202020","--vscode-editor-foreground":"#ffffff"""")) assertTrue(reply in out, "$reply in $out")
        // A successful discovery stores the GitLab host it found in the settings.
        assertEquals("http://127.0.0.1:1", state.gitlabHost)
    }

    @Test @Order(3)
    fun `an empty token gives the error tip and nothing is logged in`() {
        val mark = h.output.length
        // The token is empty, so no login is attempted. The error tip is the only reply, and every
        // token stays null.
        h.run("""page {"command":"loginViaPAT","coderiderHost":"${h.host}","token":"","savePAT":false}""", "state")
        assertTrue("\"level\":\"error\"" in after(mark, "messageTip"))
        assertNull(state.coderiderAuthToken)
        assertNull(state.gitlabPAT)
        assertTrue(CockpitConfiguration.getInstance().needLogin())
    }

    @Test @Order(4)
    fun `a token logs in, switches to chat, and each show re-checks without a new window`() {
        val loaded = h.output.length
        login("tok-a", false)
        after(loaded, "browser: load http://coderider/norvanor.html 200 ")
        // The server replacement maps each CodeRider token it issued to the PAT it was made from.
        assertEquals("tok-a", h.server.tokens[state.coderiderAuthToken])
        // Waits until the chat window has been registered.
        while (cockpitChatWindows.isEmpty()) Thread.sleep(50)
        val window = cockpitChatWindows.values.single()
        val out = runState("toolwindow hide CodeRider", "toolwindow show CodeRider", "toolwindow hide CodeRider", "toolwindow show CodeRider")
        assertTrue("state: tool window CodeRider visible=true contents=1" in out && "CodeRider: LOGGED_IN" in out, out)
        assertTrue("state: inlay at 0 CockpitInlineQuickCommandRender lines 0-3" in out, out)
        assertTrue(window === cockpitChatWindows.values.single())
        val mark = h.output.length
        // Mounting twice and then changing the look once must push the new theme one time, not
        // once per mount.
        val chat = runState("page {\"command\":\"mounted\"}", "page {\"command\":\"mounted\"}", "wait 300", "laf #303030", """page {"command":"chatSubmit","payload":{"text":"hi"}}""")
        assertTrue("""{"type":"route","path":"/chat"}""" in chat, chat)
        assertEquals(1, chat.lines().count { "\"--vscode-editor-background\":\"#303030\"" in it }, chat) // mounted twice, the page gets one theme push per change
        // The chat submit puts the widget into THINKING.
        after(mark, "CodeRider: THINKING")
    }

    @Test @Order(5)
    fun `the settings page shows the saved values, tells a change, clamps the delay and saves on apply`() {
        var out = runState("settings")
        // The opened page must show the saved delay and report no change.
        assertTrue("Code Completion/Completion delay=400" in out && "modified=false" in out, out)
        out = runState("settings Code Completion/Completion delay=200 ; Other/Debug mode=false")
        // A valid change saves the values and pushes a message to the page, and no error balloon
        // appears.
        assertTrue("Balloon" !in out && "Completion delay=200" in out && "modified=true" in out && "window.postIntellijMessage" in out, out)
        assertEquals(200, state.codeCompletionDebounceInterval)
        assertEquals(false, state.debugMode)
        out = runState("settings Code Completion/Completion delay=199")
        // A value below the range gives the error balloon and the field goes back to 200.
        assertTrue("Balloon [Error] The delay must be between 200 and 2000 ms." in out && "Completion delay=200," in out, out)
        out = runState("settings Code Completion/Completion delay=2001")
        // 2001 is above the range and is clamped to 2000 without a balloon, then saved.
        assertTrue("Completion delay=2000," in out, out)
        assertEquals(2000, state.codeCompletionDebounceInterval)
    }

    @Test @Order(6)
    fun `the knowledge bases are synced into the tree and the one checked is selected for chat`() {
        // The record is put into the server directly, so it can reach the tree only through the
        // Sync click.
        h.server.rags["7"] = com.google.gson.JsonParser.parseString(
            """{"project_id":"7","status":"DONE","path":"group/lib","name":"lib","kb_type":"codebase"}""").asJsonObject
        // Sync fills the tree, and clicking the lib node checks it. The marker [x] then shows it
        // as selected for chat.
        val out = runState("settings Knowledge Base/Sync Knowledge Bases=click ; Knowledge Base/tree=lib")
        assertTrue("Knowledge Base/tree=[Knowledge Base[ ], group[ ], lib (lib) Code[x]]" in out, out)
        assertEquals("group/lib", CockpitConfiguration.getInstance().selectedRags!!.single().path)
    }

    @Test @Order(7)
    fun `an expired token is refreshed on the next check`() {
        // An expiry in the past makes the next needLogin call refresh the token instead of asking
        // for a login.
        state.coderiderAuthTokenExpiredAt = "2020-01-01T00:00:00.000000"
        val old = state.coderiderAuthToken
        assertTrue(!CockpitConfiguration.getInstance().needLogin())
        assertNotEquals(old, state.coderiderAuthToken)
        // The refreshed token must carry an expiry in the future.
        assertTrue(LocalDateTime.parse(state.coderiderAuthTokenExpiredAt, DateTimeFormatter.ISO_LOCAL_DATE_TIME).isAfter(LocalDateTime.now()))
    }

    @Test @Order(8)
    fun `log out from the status bar popup clears the tokens and brings the login page back`() {
        val mark = h.output.length
        // "Log Out" is queued before the widget is clicked, so the popup takes it.
        h.run("answer Log Out", "widget gitlab.CockpitWidget")
        assertTrue("Popup [CodeRider] [Log Out] -> Log Out" in after(mark, "CodeRider: NEEDS_LOGIN"))
        val out = runState()
        // Logging out reloads the login page, drops the inlays and clears both tokens and every
        // chat window.
        assertTrue("\"webviewsAssetsUri\":\"http://coderider/assets\"};" in out && "state: inlay" !in out, out)
        assertNull(state.coderiderAuthToken)
        assertNull(state.gitlabPAT)
        assertTrue(cockpitChatWindows.isEmpty())
        // Logged out, the same widget popup offers "Log In" instead.
        h.run("answer Log In", "widget gitlab.CockpitWidget")
        h.await("Popup [CodeRider] [Log In] -> Log In")
    }

    @Test @Order(9)
    fun `a login to gitforge goes to its setting's host, and the user info dialog's log out keeps a saved token`() {
        // The login names a gitforge host, but the CodeRider server host setting must stay on the
        // replacement.
        login("tok-b", true, "https://gitforge.example")
        assertEquals(h.host, state.coderiderServerHost)
        val mark = h.output.length
        // The user info action's dialog has a Log Out button. Since this login saved its PAT,
        // logging out clears the user but keeps tok-b.
        h.run("answer Log Out", "action cockpit.ViewUserAction")
        assertTrue("Dialog [User Info] [User name: user2" in after(mark, "CodeRider: NEEDS_LOGIN"))
        assertNull(state.userName)
        assertEquals("tok-b", state.gitlabPAT)
    }

    @Test @Order(10)
    fun `when the refresh fails the user is logged out`() {
        login("tok-c", false)
        // An expired token plus an empty PAT leaves nothing to refresh with, so needLogin must
        // report true and log the user out.
        state.coderiderAuthTokenExpiredAt = "2020-01-01T00:00:00.000000"
        state.gitlabPAT = ""
        val mark = h.output.length
        assertTrue(CockpitConfiguration.getInstance().needLogin())
        after(mark, "CodeRider: NEEDS_LOGIN")
        assertNull(state.coderiderAuthToken)
    }

    @Test @Order(11)
    fun `logged out the settings page offers the login and saves only the other switches`() {
        // The page's first printout is taken as it opens, before the change, which is why it lists
        // the switch as false. The assertion below then checks that the change was saved.
        val out = runState("settings Other/Trust all SSL certificates=true")
        assertTrue("start: settings page shows {Login/Show Login=button, Other/Trust all SSL certificates=false, Other/Debug mode=false, Other/Verbose debug log=false}" in out, out)
        assertEquals(true, state.trustAllSsl)
    }

    @Test @Order(12)
    fun `feedback runs where the desktop may have no browser`() {
        val mark = h.output.length
        h.run("action cockpit.Feedback", "wait 300")
        // Passes as long as no error was printed for the action, whether or not a browser opened.
        assertFalse("error: action cockpit.Feedback" in h.output.substring(mark), h.output.substring(mark))
    }

    @Test @Order(13)
    fun `a settings page opened before a login is applied after it`() {
        // The page's component is built while logged out, and apply runs after a login. The test
        // passes if apply throws nothing.
        val page = CockpitPluginConfigurable()
        SwingUtilities.invokeAndWait { page.createComponent() }
        login("tok-d", false)
        SwingUtilities.invokeAndWait { page.apply() }
    }
}
