// GitLab issues and merge requests from the start, against the GitLab replacement seeded with one issue and one merge request.
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.MethodOrderer
import org.junit.jupiter.api.Order
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestMethodOrder
import servers.GitLabServer
import servers.serve

/**
 * Tests run in order: test 1 keeps `issue` and `mr` for later tests, and each test reads the
 * discussions that earlier ones saved.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation::class)
class GitLabJobsTest {
    companion object {
        /**
         * Builds one note. The username is the lowercased name, and `body` is inserted unescaped.
         */
        fun note(author: String, body: String, system: Boolean = false) = """{"author": {"name": "$author", "username": "${author.lowercase()}"}, "body": "$body", "system": $system}"""
        /**
         * The token `pat-ann` belongs to user `ann`. Issue 1 is open, assigned to ann, and has
         * three discussions, one of which holds a system note. Issue 2 is closed. Merge request 3
         * has ann as reviewer and two versions: 12 with three diffs and 11 with none. A page size
         * of 2 splits the three discussions over two pages.
         */
        val gitlab = GitLabServer(JsonParser.parseString("""{"users": {"pat-ann": {"username": "ann", "name": "Ann"}}, "projects": {"group/app": {"id": 7,
            "issues": [{"iid": 1, "title": "Login fails", "description": "It hangs.", "state": "opened", "assignees": [{"username": "ann"}],
                "discussions": [[${note("Bob", "Seen on staging too.")}], [${note("Ann", "Looking.")}, ${note("Bob", "thanks")}], [${note("Bob", "changed the title", true)}]]},
              {"iid": 2, "title": "Old", "state": "closed", "assignees": [{"username": "ann"}]}],
            "merge_requests": [{"iid": 3, "title": "Greet with hello", "description": "Says hello.", "state": "opened", "source_branch": "hello",
                "reviewers": [{"username": "ann"}], "versions": [{"id": 12, "diffs": [
                  {"old_path": "Main.kt", "new_path": "Main.kt", "new_file": false, "deleted_file": false, "renamed_file": false, "diff": "-println(\"hi\")\n+println(\"hello\")"},
                  {"old_path": "Util.kt", "new_path": "Util.kt", "new_file": true, "deleted_file": false, "renamed_file": false, "diff": "+fun util() = 42"},
                  {"old_path": "Old.kt", "new_path": "Old.kt", "new_file": false, "deleted_file": true, "renamed_file": false, "diff": "-val old = 1"}]},
                  {"id": 11, "diffs": []}]}]}}}""").asJsonObject, pageSize = 2)
        /**
         * The GitLab replacement listens on a free port chosen at start, and its URL becomes the
         * harness's GitLab host.
         */
        val gitlabHost = "http://127.0.0.1:${serve("gitlab", 0, gitlab.routes()).address.port}"
        /**
         * No project files are needed. The harness signs in with ann's token.
         */
        val h = Harness(emptyMap(), mapOf("gitlabHost" to gitlabHost) + Harness.signedIn("pat-ann"))

        init {
            // An origin remote under the GitLab host makes the folder's project `group/app`, which
            // test 1 checks.
            for (args in listOf(listOf("init", "-q"), listOf("remote", "add", "origin", "$gitlabHost/group/app.git")))
                assertEquals(0, ProcessBuilder(listOf("git") + args).directory(h.folder).start().waitFor())
        }

        lateinit var issue: JsonObject
        lateinit var mr: JsonObject

        /** Sends page messages and returns the tool window page's answer of [type]. */
        fun page(type: String, vararg messages: String): JsonObject {
            // Only messages that arrive after this point can match.
            val from = h.output.length
            messages.forEach { h.run("page $it") }
            return h.received("page", type, from)
        }

        /** Sends the GitLab tab's page a message and returns the answer of [type] that passes [test]. */
        fun tab(message: String, type: String, test: (JsonObject) -> Boolean = { true }): JsonObject {
            val from = h.output.length
            // `tab` messages go to the opened GitLab tab's page and are answered on the `tab`
            // channel.
            h.run("tab $message")
            return h.received("tab", type, from, test)
        }

        /**
         * The issuable's JSON, as received in test 1, is passed as the command's argument. The
         * wait gives the tab time to open.
         */
        fun open(issuable: JsonObject) = h.run("page {\"command\":\"command\",\"id\":\"gl.showRichContent\",\"args\":[$issuable]}", "wait 300")

        /**
         * Lists each note's body in discussion order and, within a discussion, in note order.
         */
        fun notes(discussions: JsonObject) = discussions.getAsJsonArray("discussions")
            .flatMap { it.asJsonObject.getAsJsonObject("notes").getAsJsonArray("nodes") }.map { it.asJsonObject.get("body").asString }
    }

    @Test @Order(1)
    fun `the issue and merge request page is initialised and answered from GitLab`() {
        val init = page("issueMrInit", """{"command":"routed","page":"/issue_mr"}""").getAsJsonObject("payload")
        assertEquals("group/app", init.get("projectName").asString)
        // Only `Login fails` is listed, because issue 2 is closed.
        val issues = page("issueMrGetIssueResponse",
            """{"command":"issueMrGetIssue","requestId":"r1","payload":{"type":"issues","scope":"assigned_to_me","state":"opened"}}""")
        assertEquals(listOf("Login fails"), issues.getAsJsonArray("payload").map { it.asJsonObject.get("title").asString })
        issue = issues.getAsJsonArray("payload")[0].asJsonObject
        // Merge requests with ann as reviewer. The first one is kept for the later tests.
        mr = page("issueMrGetIssueResponse", """{"command":"issueMrGetIssue","requestId":"r2","payload":{"type":"merge_requests","reviewer":"ann"}}""")
            .getAsJsonArray("payload")[0].asJsonObject
        val diff = page("issueMrGetDiffResponse", """{"command":"issueMrGetDiff","requestId":"r3","payload":{"projectMrId":"3"}}""")
        // The answer echoes its `requestId`.
        assertEquals("r3", diff.get("requestId").asString)
        assertEquals(12, diff.getAsJsonObject("payload").get("id").asInt) // the latest version, with its diffs
        assertEquals(3, diff.getAsJsonObject("payload").getAsJsonArray("diffs").size())
    }

    @Test @Order(2)
    fun `an issue opens in a tab of its own, and again in the same tab`() {
        // Opening the issue a second time reuses its tab, so there are two tabs, with the issue's
        // tab selected.
        open(issue); open(mr); open(issue)
        h.run("state")
        h.await("state: tab Login fails of [Login fails, Greet with hello]")
        h.await("browser: load http://coderider/workflow/webview/norvanor.html 200 ") // the tab's page is there
    }

    @Test @Order(3)
    fun `the tab's page gets all discussions page by page and saves notes to GitLab`() {
        // Before `appReady`, saving a note fails with status false.
        assertFalse(tab("""{"command":"saveNote","note":"too early"}""", "noteSaved").get("status").asBoolean)
        // The latch holds the UI thread inside `invokeLater` while the tab answers. The `finally`
        // releases it even when the wait fails, so later tests aren't blocked.
        val busy = java.util.concurrent.CountDownLatch(1)
        javax.swing.SwingUtilities.invokeLater { busy.await() } // the page is answered while the UI thread is busy
        val fetched = try { tab("""{"command":"appReady"}""", "issuableFetch") } finally { busy.countDown() }
        assertEquals(listOf("Seen on staging too.", "Looking.", "thanks", "changed the title"), notes(fetched)) // three discussions, two pages
        // The reply target is the second discussion, the one with Ann's and Bob's notes.
        val thread = fetched.getAsJsonArray("discussions")[1].asJsonObject.get("replyId").asString
        val from = h.output.length
        h.run("tab {\"command\":\"saveNote\",\"note\":\"Fixed.\",\"replyId\":\"$thread\"}")
        assertTrue(h.received("tab", "noteSaved", from).get("status").asBoolean)
        // After saving, the tab is sent the discussions again, with `Fixed.` at the end of that
        // thread.
        assertEquals(listOf("Seen on staging too.", "Looking.", "thanks", "Fixed.", "changed the title"), notes(h.received("tab", "issuableFetch", from)))
        // Without a `replyId`, the note starts a new discussion, which is listed last.
        assertEquals("New thread.", notes(tab("""{"command":"saveNote","note":"New thread."}""", "issuableFetch")).last())
    }

    @Test @Order(4)
    fun `the summary is asked from the title, description and user notes and streamed to the page`() {
        // Parts arrive while the summary is made. The wait is for the one with status `finished`.
        val answer = tab("""{"command":"aiSummarizeRequest","issuable":$issue}""", "aiSummarizeResponse") { it.get("status").asString == "finished" }
        assertTrue(answer.get("aiResultText").asString.startsWith("Please analyze these titles"))
        val prompt = h.server.requests.last().getAsJsonArray("messages").joinToString("\n") { it.asJsonObject.get("content").asString }
        // All message contents of the last request are joined. The prompt has the title and
        // description and user notes as `name: body`, including `Fixed.` from test 3.
        assertTrue("Issue title is : ```\nLogin fails\n```" in prompt && "It hangs." in prompt && "Bob: thanks" in prompt && "Ann: Fixed." in prompt, prompt)
        assertFalse("changed the title" in prompt, prompt) // system notes are left out
    }

    @Test @Order(5)
    fun `merge request files are reviewed in turn and the reviews sent as notes`() {
        // The tab is switched to the merge request, and `appReady` loads its discussions.
        open(mr)
        tab("""{"command":"appReady"}""", "issuableFetch")
        val version = tab("""{"command":"getCurrentMrInfo","issuable":$mr}""", "currentMrInfo")
        assertEquals(12, version.getAsJsonObject("mrVersion").get("id").asInt) // cached by issueMrGetDiff under project id!iid
        // Merge request iid 4 has no cached version, so the reply has no `mrVersion`.
        assertFalse(tab("""{"command":"getCurrentMrInfo","issuable":{"project_id":7,"iid":4}}""", "currentMrInfo").has("mrVersion"))
        val from = h.output.length
        // All three file reviews are queued one after another. Main.kt's review starts first.
        for (path in listOf("Main.kt", "Util.kt", "Old.kt")) h.run("tab {\"command\":\"aiCodeReviewForSingleFile\",\"path\":\"$path\"}")
        h.run("tab {\"command\":\"toCodeReviewQueueHeader\",\"path\":\"Old.kt\"}") // Old.kt's review moves ahead of Util.kt's
        // Waits for the finished review of one path. Every wait starts from `from`, so the order
        // of the waits doesn't matter.
        val done = { path: String -> h.received("tab", "aiCodeReviewForSingleFileResponse", from) { it.get("path").asString == path && it.get("status").asString == "finished" } }
        assertTrue(done("Main.kt").get("aiResultText").asString.startsWith("Changed file \"Main.kt\" Code Diff Content: ```diff -println(\"hi\")"))
        assertTrue(done("Util.kt").get("aiResultText").asString.startsWith("Added the new file: \"Util.kt\""))
        assertTrue(done("Old.kt").get("aiResultText").asString.startsWith("Deleted the old file: \"Old.kt\""))
        // Collects the paths in the order their first review response appears.
        val started = Regex("aiCodeReviewForSingleFileResponse\",\"path\":\"(\\w+\\.kt)").findAll(h.output.substring(from)).map { it.groupValues[1] }.distinct()
        // Old.kt starts before Util.kt, though it was queued after it.
        assertEquals(listOf("Main.kt", "Old.kt", "Util.kt"), started.toList())
        val sent = tab("""{"command":"sendCodeReviewNotesForAllFile","notes":[{"path":"Main.kt","note":"Fine."},{"path":"Util.kt","note":"Name it answer."}]}""", "issuableFetch")
        // Each note is posted as the path in backticks, a blank line and the note. These are the
        // merge request's only discussions.
        assertEquals(listOf("`Main.kt`\n\nFine.", "`Util.kt`\n\nName it answer."), notes(sent))
    }
}
