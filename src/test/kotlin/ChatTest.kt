// Chat in the tool window from the start, against the CodeRider server replacement: the page's part is `page <json>`.
import com.gitlab.norvanor.config.ConversationStorage
import com.google.gson.Gson
import com.google.gson.JsonObject
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.MethodOrderer
import org.junit.jupiter.api.Order
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestMethodOrder
import servers.serve
import java.io.File

@TestMethodOrder(MethodOrderer.OrderAnnotation::class)
class ChatTest {
    /**
     * One harness and its helpers are shared by every test, so the chat, its conversations and the
     * editor carry over from test to test.
     */
    companion object {
        /**
         * A.kt holds two nine-character lines that test 7 edits; big.txt holds 1 shl 20 =
         * 1,048,576 characters and is the oversized file of test 9. The chat page is routed once
         * here, and the first `conversation` message from output offset 0 is awaited, so each test
         * starts with the chat loaded.
         */
        val h = Harness(mapOf("A.kt" to "val a = 1\nval b = 2\n", "big.txt" to "x".repeat(1 shl 20)), mapOf("chatLocalModelDownloadEnabled" to true, "gitlabHost" to "http://127.0.0.1:1") + Harness.signedIn()
        ).also { it.run("page {\"command\":\"routed\",\"page\":\"/chat\"}"); it.received("page", "conversation", 0) }

        /** Sends page messages and returns the page's last message of [type] that passes [test]. */
        fun page(type: String, vararg messages: String, test: (JsonObject) -> Boolean = { true }): JsonObject {
            // The output length before sending becomes the offset for `received`, so a matching
            // message from an earlier step can't be taken as this one's answer.
            val from = h.output.length
            messages.forEach { h.run("page $it") }
            return h.received("page", type, from, test)
        }

        /** Sends page messages and returns the first bot message that passes [which] once it no longer streams. */
        fun answer(vararg messages: String, which: (JsonObject) -> Boolean): JsonObject =
            page("chatMessages", *messages) { m -> bot(m)?.let { it.get("status").asString != "streaming" && which(it) } == true }.let { bot(it)!! }

        /**
         * Looks only at the first entry of `messages` and returns it only when its speaker is
         * `assistant`, otherwise null. An empty `messages` array makes the index access throw.
         */
        fun bot(m: JsonObject) = m.getAsJsonArray("messages")[0].asJsonObject.takeIf { it.get("speaker").asString == "assistant" }
        /**
         * The same first entry as `bot`, whatever its speaker.
         */
        fun first(m: JsonObject) = m.getAsJsonArray("messages")[0].asJsonObject
        /**
         * [text] goes into both `text` and `displayText` unescaped, so it must hold no quote or
         * backslash. [extra] is raw JSON spliced into the payload and must begin with a comma, as
         * in test 11's `,"kb_project_id":"kb7"`.
         */
        fun ask(text: String, extra: String = ""): JsonObject {
            val from = h.output.length
            h.run("page {\"command\":\"chatSubmit\",\"payload\":{\"text\":\"$text\",\"displayText\":\"$text\"$extra}}")
            // Finds the human message that echoes exactly [text] and takes its `msgId`, which ties
            // the answer below to this question rather than to an earlier one.
            val id = first(h.received("page", "chatMessages", from) { first(it).get("speaker").asString == "human" && first(it).get("text")?.asString == text }).get("msgId").asString
            // Takes the first assistant message whose `parentId` is that question's id and whose
            // status is anything but `streaming`. Both `finished` and `aborted` answers are
            // returned, which test 12 relies on. The `!!` holds because the predicate passes only
            // when `bot` is not null.
            return bot(h.received("page", "chatMessages", from) { m -> bot(m)?.let { it.get("parentId")?.asString == id && it.get("status").asString != "streaming" } == true })!!
        }
        /**
         * Re-routing to /chat makes the page receive the current conversation again, so this reads
         * the conversation's present state.
         */
        fun conversation() = page("conversation", """{"command":"routed","page":"/chat"}""").getAsJsonObject("conversation")
        /**
         * Returns the entries of `payload` from the response to requestId `l`.
         */
        fun list() = page("getAllConversationsResponse", """{"command":"getAllConversations","requestId":"l"}""").getAsJsonArray("payload").map { it.asJsonObject }
        /**
         * Set by test 1 and read by test 2. If test 2 runs alone, reading it throws
         * UninitializedPropertyAccessException.
         */
        lateinit var asked: JsonObject
    }

    @Test @Order(1)
    fun `a question streams its answer into the chat and names the conversation`() {
        val from = h.output.length
        asked = ask("how to sort a list")
        assertEquals("how to sort a list", asked.get("text").asString)
        assertEquals("finished", asked.get("status").asString)
        // A `streaming` message whose text is only `how to` shows that the answer arrived in parts
        // before its final `finished` form.
        assertTrue("\"status\":\"streaming\",\"text\":\"how to\"" in h.output.substring(from)) // word by word
        // The last request's last message must carry the question exactly as the page sent it.
        assertEquals("how to sort a list", h.server.requests.last().getAsJsonArray("messages").last().asJsonObject.get("content").asString)
        // The title comes after the answer. This polls up to 50 times with `wait 100` between
        // tries, and the `return` inside the inline `repeat` leaves the whole test as soon as the
        // newest conversation has the title.
        repeat(50) { if (list().firstOrNull()?.get("title")?.asString == "how to sort a list") return else h.run("wait 100") } // named a moment later
        // Reached only when all 50 tries fail.
        throw AssertionError("the conversation was not named: ${list()}")
    }

    @Test @Order(2)
    fun `an answer is regenerated in place, as a new branch, and with the other client`() {
        // The question's id. Every regenerated answer must hang under it.
        val parent = asked.get("parentId").asString
        // With `inPlace` false, a new answer is made beside the old one. The wait skips any
        // message that still has the original `msgId`.
        val branch = answer("""{"command":"chatRegenerate","msgId":"${asked.get("msgId").asString}","inPlace":false}""") { it.get("msgId") != asked.get("msgId") }
        assertEquals(parent, branch.get("parentId").asString)
        // The answer equals the question text again, as in test 1.
        assertEquals("how to sort a list", branch.get("text").asString)
        val children = conversation().getAsJsonObject("messages").getAsJsonObject(parent).getAsJsonArray("children").map { it.asString }
        // The parent's `children` list the original answer first and the branch second.
        assertEquals(listOf(asked.get("msgId").asString, branch.get("msgId").asString), children)
        // The in-place answer gets a `msgId` different from both earlier answers.
        val inPlace = answer("""{"command":"chatRegenerate","msgId":"${branch.get("msgId").asString}","inPlace":true}""") { it.get("msgId") !in listOf(asked.get("msgId"), branch.get("msgId")) }
        val conv = conversation()
        // `currentNode` moves to the in-place answer.
        assertEquals(inPlace.get("msgId").asString, conv.get("currentNode").asString)
        // The parent's `children` stay the same two ids, so the in-place answer is not added to
        // that list.
        assertEquals(children, conv.getAsJsonObject("messages").getAsJsonObject(parent).getAsJsonArray("children").map { it.asString }) // not a child
        // With no server model set, the other client is the local runtime's; none runs here, so an error tip shows.
        val from = h.output.length
        h.run("page {\"command\":\"chatRegenerateSwitchClient\",\"msgId\":\"${asked.get("msgId").asString}\",\"inPlace\":false}")
        // The failed switch shows up twice: as an error-level tip, and as an answer marked
        // `aborted` on the next line.
        assertEquals("error", h.received("page", "messageTip", from).get("level").asString)
        h.received("page", "chatMessages", from) { bot(it)?.get("status")?.asString == "aborted" }
    }

    @Test @Order(3)
    fun `the model is changed and the model list is sent to the page`() {
        // The change is handled off the caller's thread and answers nothing: ask again until the conversation has it.
        fun change(key: String) {
            // Only the key is sent. Success is checked through the conversation's `model` below.
            h.run("page {\"command\":\"chatChangeModel\",\"key\":\"$key\"}")
            // Polls up to 50 times with 100 between tries. The `return` leaves `change`, not the
            // test.
            repeat(50) { if (conversation().get("model").asString == key) return else h.run("wait 100") }
            throw AssertionError("the model did not become $key")
        }
        change("local/local-chat-model:latest")
        // The chat configuration arrives when the page is routed again. Its `conversationSources`
        // hold the chosen model and the list the page offers.
        val config = page("chatConfig", """{"command":"routed","page":"/chat"}""").getAsJsonObject("conversationSources")
        assertEquals("local/local-chat-model:latest", config.get("model").asString)
        // The list order is checked too: the local model first, then the maas one.
        assertEquals(listOf("local/local-chat-model:latest", "maas/maas-chat-model"), config.getAsJsonArray("availableModels").map { it.asJsonObject.get("key").asString })
        val state = com.gitlab.norvanor.config.CockpitConfiguration.getInstance().state
        // The setting is written directly on the configuration's state, without any page message.
        state.serverChatModel = "server/org/chat-model" // a model name with an organisation part
        change("server/org/chat-model")
        ask("which model")
        // The request's `model` is the key with only its leading `server/` removed, so the
        // organisation part keeps its slash.
        assertEquals("org/chat-model", h.server.requests.last().get("model").asString)
        state.serverChatModel = null
        // The setting is cleared and the conversation is moved back to the maas model, so the
        // tests that follow ask with that model.
        change("maas/maas-chat-model")
    }

    @Test @Order(4)
    fun `a streaming answer is stopped and marked aborted`() {
        val from = h.output.length
        // The question is the 300 numbers `1 2 … 300`, which gives an answer long enough to stop
        // partway. No `displayText` is sent here.
        h.run("page {\"command\":\"chatSubmit\",\"payload\":{\"text\":\"${(1..300).joinToString(" ")}\"}}")
        // Waits until the answer's text already starts with `1 2`, so streaming has begun before
        // the abort is sent.
        val id = bot(h.received("page", "chatMessages", from) { bot(it)?.get("text")?.asString?.startsWith("1 2") == true })!!.get("msgId")
        // After the abort, waits for that same message to leave `streaming`.
        val stopped = answer("""{"command":"chatAbort"}""") { it.get("msgId") == id }
        assertEquals("aborted", stopped.get("status").asString)
        // The pause lets any late part of the stream land before the stored conversation is read.
        h.run("wait 1000")
        val kept = conversation().getAsJsonObject("messages").getAsJsonObject(stopped.get("msgId").asString)
        assertEquals("aborted", kept.get("status").asString)
        // A text not ending in `300` shows that the stream stopped before its last number.
        assertFalse(kept.get("text").asString.endsWith("300"))
    }

    @Test @Order(5)
    fun `clearing the context removes the answer and its question`() {
        val bot = ask("forget me")
        val from = h.output.length
        h.run("page {\"command\":\"chatClearContext\",\"msgId\":\"${bot.get("msgId").asString}\"}")
        // The page message is handled off the caller's thread: take the conversation the clear itself sends.
        val conv = h.received("page", "conversation", from).getAsJsonObject("conversation")
        // Neither the answer's id nor its question's id (`parentId`) may remain among the
        // conversation's messages.
        assertFalse(conv.getAsJsonObject("messages").has(bot.get("msgId").asString) || conv.getAsJsonObject("messages").has(bot.get("parentId").asString))
    }

    @Test @Order(6)
    fun `conversations are made, opened, listed, renamed, deleted and kept on disk`() {
        // The conversation used by tests 1 to 5, renamed and reopened below.
        val old = conversation().get("conversationId").asString
        val from = h.output.length
        h.run("action cockpit.NewConversationAction")
        // The action sends the conversation it made. Its id is kept so the next step can wait past
        // it.
        val byAction = h.received("page", "conversation", from).getAsJsonObject("conversation").get("conversationId").asString
        // A `conversationChanged` `set` makes a second new conversation. The wait skips messages
        // that still carry the action's id.
        val made = page("conversation", """{"command":"conversationChanged","event":"set"}""") { it.getAsJsonObject("conversation").get("conversationId").asString != byAction }
            .getAsJsonObject("conversation").get("conversationId").asString
        // Asked in the newest conversation, so `second talk` becomes its title, which is checked
        // on disk below.
        ask("second talk")
        page("conversationChanged", """{"command":"command","id":"coderider.chat.history.rename","args":["$old","Sorting"]}""")
        // `newChat` given an existing id switches back to that conversation instead of making one.
        page("conversationChanged", """{"command":"command","id":"coderider.command.chat.newChat","args":["$old"]}""")
        assertEquals(old, conversation().get("conversationId").asString)
        assertEquals("Sorting", list().first { it.get("conversationId").asString == old }.get("title").asString)
        // Writes the application's states to disk before the index file is read.
        start.HostApplication.saveStates()
        // A fresh ConversationStorage is loaded from index.json under `idea.config.path`, so the
        // check reads what was written to disk, not the in-memory service.
        val stored = ConversationStorage().apply {
            loadState(Gson().fromJson(File(System.getProperty("idea.config.path"), "options/conversations/index.json").readText(), ConversationStorage.ConversationIndex::class.java))
        }.getConversations()
        // `getValue` throws if the conversation made above is not stored.
        assertEquals("second talk", stored.getValue(made).title)
        page("conversationChanged", """{"command":"command","id":"coderider.chat.history.delete","args":["$made"]}""")
        assertFalse(list().any { it.get("conversationId").asString == made })
        // With no `args`, the delete command removes every conversation, so the list that follows
        // is empty.
        page("conversationChanged", """{"command":"command","id":"coderider.chat.history.delete"}""")
        assertEquals(emptyList<JsonObject>(), list())
    }

    @Test @Order(7)
    fun `code blocks are copied, inserted, saved to a new file, diffed and opened`() {
        val id = ask("code please").get("msgId").asString
        // The copy request names a code block and its text. The clipboard line below shows what
        // was copied.
        h.run("page {\"command\":\"copy\",\"msgId\":\"$id\",\"text\":\"val c = 3\",\"type\":\"codeBlock\"}")
        h.await("clipboard: val c = 3")
        // `select 0 9` covers `val a = 1`, which the first insert replaces with `val z = 0`. Then
        // `caret 0` puts `// top` and a newline in front. The `\\n` becomes a JSON escape that the
        // page message turns into a newline.
        h.run("open A.kt", "select 0 9", "page {\"command\":\"insertToCursor\",\"msgId\":\"$id\",\"text\":\"val z = 0\"}", "wait 500", "caret 0",
            "page {\"command\":\"insertToCursor\",\"msgId\":\"$id\",\"text\":\"// top\\n\"}", "wait 500", "state")
        // Both inserts land, and the second line of A.kt is untouched.
        assertTrue("state: text <<// top\nval z = 0\nval b = 2\n>>" in h.output, h.output)
        val dir = File(h.folder, "gen").apply { mkdirs() }.canonicalPath
        // Each round feeds the harness the folder and then the file name before `appendToFile`.
        // The first round writes `val n = 0`. The second finds B.kt already there.
        repeat(2) { h.run("answer $dir", "answer B.kt", "page {\"command\":\"appendToFile\",\"msgId\":\"$id\",\"text\":\"val n = $it\"}", "wait 500") }
        h.await("Dialog [Error] The file file://$dir/B.kt already exists.")
        // The file keeps the first round's text because the second round was refused.
        assertEquals("val n = 0", File(dir, "B.kt").readText())
        h.run("page {\"command\":\"diff\",\"msgId\":\"$id\",\"text\":\"val d = 4\"}")
        // A diff of a code block compares `Original` with `Modified`.
        h.await("Diff [Diff] Original | Modified")
        // `vscode.diff` takes two paths relative to the project and a title, here `A to B`.
        h.run("page {\"command\":\"command\",\"id\":\"vscode.diff\",\"args\":[{\"path\":\"A.kt\",\"query\":{}},{\"path\":\"gen/B.kt\",\"query\":{}},\"A to B\"]}")
        h.await("Diff [A to B] A.kt | gen/B.kt")
        // `skipToFile` with B.kt's absolute path moves the editor away from the A.kt just opened.
        h.run("open A.kt", "page {\"command\":\"skipToFile\",\"path\":\"$dir/B.kt\"}", "wait 300", "state")
        h.await("state: editor $dir/B.kt")
    }

    @Test @Order(8)
    fun `bad feedback on an answer is tracked`() {
        val id = ask("rate me").get("msgId").asString
        h.run("page {\"command\":\"bad\",\"msgId\":\"$id\"}")
        // The tracked feedback `criticism` is awaited with the longer limit of 30000.
        h.await("\"feedback\":\"criticism\"", 30000)
    }

    @Test @Order(9)
    fun `the page is told about the active file, the selection and the files used last`() {
        h.run("open A.kt", "select 0 3")
        val file = page("getActiveFileResponse", """{"command":"getActiveFile","requestId":"f"}""").getAsJsonObject("payload").getAsJsonObject("fileContent")
        // The contents are A.kt as test 7 left it.
        assertEquals(listOf("A.kt", "Kotlin", "// top\nval z = 0\nval b = 2\n"), listOf("relativePath", "language", "contents").map { file.get(it).asString })
        // The expected selection payload has zero lines and empty paths and content.
        assertEquals("""{"startLine":0,"endLine":0,"filePath":"","content":"","relativePath":""}""",
            page("getActiveFileSelectionResponse", """{"command":"getActiveFileSelection","requestId":"s"}""").get("payload").toString())
        val files = page("getLastActiveFileListResponse", """{"command":"getLastActiveFileList","requestId":"l"}""").getAsJsonObject("payload")
        // Only file names are compared: of the most recent files, B.kt comes before A.kt.
        assertEquals(listOf("B.kt", "A.kt"), files.getAsJsonArray("filePathList").map { File(it.asJsonObject.get("path").asString).name }.takeLast(2))
        h.run("open big.txt", "page {\"command\":\"getActiveFile\",\"requestId\":\"big\"}", "wait 500", "state")
        // No response may carry requestId `big`, because big.txt is too large to be sent.
        assertFalse("\"requestId\":\"big\"}, \"*\")" in h.output) // too large: no answer
        // A.kt is reopened so the active editor is back on a small file.
        h.run("open A.kt")
    }

    @Test @Order(10)
    fun `custom instructions are created, read, listed, updated and deleted`() {
        // Each call uses its command name as `requestId`. The awaited type defaults to the command
        // name plus `Response`.
        fun call(command: String, payload: String, type: String = "${command}Response") =
            page(type, """{"command":"$command","requestId":"$command","payload":$payload}""")
        val made = call("postIdeCommandCreate", """{"name":"tidy","description":"Tidy up","prompt":"Tidy this"}""").getAsJsonObject("payload")
        val id = made.get("id").asInt
        // The id is sent as a JSON string here but as a number in the update and delete calls.
        assertEquals("Tidy this", call("getIdeCommandById", """{"id":"$id"}""").getAsJsonObject("payload").get("prompt").asString)
        call("putIdeCommandUpdate", """{"id":$id,"prompt":"Tidy all"}""")
        val items = call("getIdeCommandList", """{"page":1,"items_per_page":10}""").getAsJsonObject("payload").getAsJsonArray("data")
        // `single()` fails unless exactly one instruction is listed, which also proves that the
        // update changed the existing one instead of adding another.
        assertEquals("Tidy all", items.single().asJsonObject.get("prompt").asString)
        assertTrue(items.single().asJsonObject.get("is_enabled").asBoolean)
        call("deleteIdeCommand", """{"id":$id}""")
        // Once deleted, the lookup answers with a `getIdeCommandByIdError` whose message contains
        // 404.
        assertTrue(call("getIdeCommandById", """{"id":"$id"}""", "getIdeCommandByIdError").get("message").asString.contains("404"))
    }

    @Test @Order(11)
    fun `the workspace knowledge base status is sent, and a question with a knowledge base carries it to the server`() {
        // `get` returns null only when `ragStatus` is absent from the payload.
        assertNull(page("getWorkSpaceRagStatusResponse", """{"command":"getWorkSpaceRagStatus","requestId":"r"}""").getAsJsonObject("payload").get("ragStatus"))
        // The knowledge base id goes to the payload as `kb_project_id`. The server request must
        // carry it as `kbId`.
        ask("what is in the docs", ",\"kb_project_id\":\"kb7\"")
        val request = h.server.requests.last()
        assertEquals("kb7", request.get("kbId").asString)
        // With a knowledge base, the first message sent to the server has the `system` role.
        assertEquals("system", request.getAsJsonArray("messages")[0].asJsonObject.get("role").asString)
    }

    @Test @Order(12)
    fun `the stream's end, a sensitive finish and a refused request`() {
        // Port 0 makes the system pick a free port, which is read back from `llm.address.port`.
        // The reply depends on the last message's text.
        val llm = serve("llm", 0, mapOf("POST /api/v1/llm/v1/chat/completions" to { call ->
            val q = call.json.getAsJsonArray("messages").last().asJsonObject.get("content").asString
            // `refuse` gets a 500 with `down`. Any other question gets the `half` part first.
            if (q == "refuse") servers.refused(500, "down") else {
                call.stream("text/event-stream")
                call.send("data: {\"choices\":[{\"index\":0,\"delta\":{\"content\":\"half\"}}]}\n\n")
                // `secret` ends with an empty part whose `finish_reason` is `sensitive`.
                if (q == "secret") call.send("data: {\"choices\":[{\"index\":0,\"delta\":{\"content\":\"\"},\"finish_reason\":\"sensitive\"}]}\n\n")
                if (q == "broken") call.send("data: {\"choices\":\n\n") // a line that is not JSON
                null // the end of the stream is the closed connection
            }
        }))
        val state = com.gitlab.norvanor.config.CockpitConfiguration.getInstance().state
        // Later questions go to this server until the `finally` block below.
        state.coderiderServerHost = "http://127.0.0.1:${llm.address.port}"
        try {
            // `cut` gets only `half` before the connection closes. The closed stream counts as a
            // normal finish.
            assertEquals("half" to "finished", ask("cut").let { it.get("text").asString to it.get("status").asString })
            // A `sensitive` finish replaces the text with a fixed notice but still finishes.
            assertEquals("The answer was withheld." to "finished", ask("secret").let { it.get("text").asString to it.get("status").asString })
            var from = h.output.length
            assertEquals("aborted", ask("broken").get("status").asString) // the error ends the answer, and only once:
            h.run("wait 500", "state")
            // After the wait, exactly one `chatMessages` line since `from` shows `aborted`.
            assertEquals(1, h.output.substring(from).lines().count { "chatMessages" in it && "\"status\":\"aborted\"" in it })
            from = h.output.length
            assertEquals("aborted", ask("refuse").get("status").asString)
            // A refused request also shows a tip with this message.
            assertEquals("OpenAiClient: failed to request server", h.received("page", "messageTip", from).get("message").asString)
        } finally {
            // Restores the harness host and stops the server even when an assertion fails, so the
            // tests that follow use the usual server.
            state.coderiderServerHost = h.host
            llm.stop(0)
        }
    }
}
