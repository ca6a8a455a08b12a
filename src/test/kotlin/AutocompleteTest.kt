// Autocomplete from the start against the CodeRider server replacement: typing, accept, partial accept, cancel,
// the on-demand actions, cross-file context and the model choice.
import com.gitlab.norvanor.config.CockpitConfiguration
import com.gitlab.norvanor.config.CockpitProjectSettings
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.command.WriteCommandAction
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.MethodOrderer
import org.junit.jupiter.api.Order
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestMethodOrder
import java.io.File

/**
 * All tests share the companion's one editor, settings and server log, and run in Order sequence.
 * Each test starts from the text and state the earlier ones left, so running one alone or
 * reordering them changes what typeAt finds and what shown waits for.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation::class)
class AutocompleteTest {
    companion object {
        /**
         * The indented blank line after println is where the first test types; typeAt finds it by
         * its preceding text.
         */
        const val MAIN = "package app\n\nfun main() {\n    val shape = Circle(2.0)\n    println(describe(shape))\n    \n}\n"
        /**
         * Opening Shapes.kt before Main.kt leaves Main.kt as the selected editor that editorText
         * and typeAt use, and leaves Shapes.kt recently open for the cross-file context test.
         */
        val h = Harness(mapOf("src/app/Shapes.kt" to Harness.SHAPES, "src/app/Main.kt" to MAIN, "src/app/Geo.kt" to "package app\n\nclass Point(val x: Int)\n"), mapOf("showHint" to true, "gitlabHost" to "http://127.0.0.1:1") + Harness.signedIn()
        ).also { it.run("open src/app/Shapes.kt", "open src/app/Main.kt") }
        /**
         * A getter, so each use reads the current settings state.
         */
        val state get() = CockpitConfiguration.getInstance().state
        /**
         * Completion requests are told apart from the server's other requests by their prompt
         * field.
         */
        fun completions() = h.server.requests.filter { it.has("prompt") }
        fun editorText() = FileEditorManager.getInstance(h.project).selectedTextEditor!!.document.text

        /** Runs `state` until a printed line holds [text]; returns that line. */
        fun shown(text: String): String {
            // Polls for up to 15 seconds, every 100 ms. Only the output of this round's state
            // command is searched, so an older line with the same text does not count.
            val end = System.currentTimeMillis() + 15000
            while (System.currentTimeMillis() < end) {
                val from = h.output.length
                h.run("state")
                h.output.substring(from).lines().firstOrNull { text in it }?.let { return it }
                Thread.sleep(100)
            }
            throw AssertionError("nothing shows \"$text\" in:\n${h.output.takeLast(3000)}")
        }

        /** Types at the end of the line holding [line] (after [rest] of it), waiting for one more request. */
        fun typeAt(line: String, text: String, requested: Boolean = true) {
            // The caret goes to the end of the first occurrence of line, and pieces split on "|"
            // are typed one command each. The 1.2 s wait lets the typing pause pass before the
            // request count is compared.
            val before = completions().size
            h.run("caret ${editorText().indexOf(line) + line.length}")
            text.split("|").forEach { h.run("type $it") }
            Thread.sleep(1200)
            assertEquals(before + if (requested) 1 else 0, completions().size, "requests after typing $text at $line")
        }
    }

    @Test @Order(1)
    fun `typing asks once after the pause and shows the suggestion in gray at the caret`() {
        val from = h.output.length
        // Typed as "v", "al to" and "tal =", yet only one request follows, because the request
        // waits for the pause after the last piece.
        typeAt("println(describe(shape))\n    ", "v|al to|tal =")
        assertTrue(h.output.indexOf("= CodeRider: THINKING", from) > 0)
        assertTrue(completions().last().getAsJsonObject("extra").get("prefix").asString.endsWith("    val total ="))
        shown("CockpitCustomElementRenderer val total =")
    }

    @Test @Order(2)
    fun `no request with a word after the caret, after a closing bracket, or with completion off`() {
        // The "+ f()" typed here stays in the file and shows up again in the multi-line suggestion
        // expected in test 4.
        typeAt("val shape = Circle(2.0)", "+ f()", requested = false)
        typeAt("println(describe(", "x", requested = false)
        state.codeCompletionEnabled = false
        typeAt("val total =", " 1", requested = false)
        state.codeCompletionEnabled = true
        // Switched back on, a space and a plus after "val total = 1" bring exactly one request.
        typeAt("val total = 1", " +")
    }

    @Test @Order(3)
    fun `a word, then the rest, is accepted, Tab goes to the accept before the editor, cancel hides`() {
        shown("CockpitCustomElementRenderer val total = 1 +")
        // Accepting one word inserts "val", and the suggestion still shown is what remains,
        // starting with " total".
        h.run("key ctrl RIGHT")
        assertTrue("val total = 1 +val\n" in editorText())
        shown("CockpitCustomElementRenderer  total = 1 +")
        val from = h.output.length
        h.run("key TAB")
        // Tab is offered to the accept action before the editor's own Tab, and the accept action
        // takes it.
        assertTrue("key TAB goes to [cockpit.AcceptAutocompleteAction, EditorTab], performed cockpit.AcceptAutocompleteAction" in h.output.substring(from))
        assertTrue("val total = 1 +val total = 1 +\n" in editorText())
        Thread.sleep(1200)
        // The word accept followed by the rest counts as one adoption.
        assertEquals(1, h.server.tracks.count { it.get("event").asString == "code_completion_adopted" })
        shown("CockpitCustomElementRenderer val total = 1 +val total = 1 +")
        h.run("action cockpit.CancelAutocompleteAction")
        Thread.sleep(200)
        // Once the suggestion is cancelled, Tab reaches the editor and inserts a tab character.
        h.run("key TAB")
        assertTrue("performed EditorTab" in h.output.substring(from))
        assertTrue("val total = 1 +val total = 1 +\t\n" in editorText())
    }

    @Test @Order(4)
    fun `multi-line and knowledge base completion on demand, with their shortcuts in the hint`() {
        // The hint appears because showHint is on in the settings given to the fixture.
        assertTrue("Got it [Code completion] Multi-line completion: Alt+Shift+Back Slash" in h.output)
        h.run("action cockpit.CustomMultilineCompletionActionCall")
        Thread.sleep(1200)
        // A multi-line request stops only at a blank line.
        assertTrue(completions().last().getAsJsonArray("stop").map { it.asString } == listOf("\n\n"))
        shown("CockpitMultilineCustomElementRenderer fun main() {\\n    val shape = Circle(2.0)+ f()\\n")
        ProcessBuilder("sh", "-c", "git init -q && git remote add origin http://127.0.0.1:1/group/proj.git").directory(h.folder).start().waitFor()
        CockpitProjectSettings.getInstance(h.project).state.useCodeRagEnhanceCodeCompletion = true
        state.ragsJson = """[{"project_id":"7","status":"DONE","path":"group/proj","kb_type":"codebase"}]"""
        h.run("action cockpit.CustomCallEnhanceCompletionActionCall")
        Thread.sleep(1200)
        // The request carries the project_id of the matching knowledge base.
        assertEquals("7", completions().last().get("kbId").asString)
    }

    @Test @Order(5)
    fun `with cross-file context the request carries the open file's window and the definitions used, until it changes`() {
        state.codeCompletionUseLocalFileEnabled = true
        typeAt("println(describe(shape))", "\\n    val p: Point =")
        // The context comes before Main.kt's own text in the prefix, so cutting at Main.kt's start
        // leaves only the context.
        val context = completions().last().getAsJsonObject("extra").get("prefix").asString.substringBefore("package app\n\nfun main")
        assertTrue("fun describe(circle: Circle): String {" in context, context) // Shapes.kt was open
        assertTrue("class Point(val x: Int)" in context, context) // Geo.kt was not: its class is referenced
        val shapes = FileDocumentManager.getInstance().getDocument(LocalFileSystem.getInstance().findFileByPath(File(h.folder, "src/app/Shapes.kt").canonicalPath)!!)!!
        h.run("action cockpit.CustomMultilineCompletionActionCall")
        Thread.sleep(1200)
        // The edit stays in memory and is not saved to disk.
        javax.swing.SwingUtilities.invokeAndWait { WriteCommandAction.runWriteCommandAction(h.project) { shapes.insertString(0, "// radius in cm\n") } }
        h.run("action cockpit.CustomMultilineCompletionActionCall")
        Thread.sleep(1200)
        // The earlier context is still reused because only a change on disk invalidates it.
        assertTrue("radius in cm" !in completions().last().getAsJsonObject("extra").get("prefix").asString) // cached
        FileDocumentManager.getInstance().saveDocument(shapes)
        h.run("action cockpit.CustomMultilineCompletionActionCall")
        Thread.sleep(1200)
        // After saving, the cache entry for Shapes.kt is dropped and its new text is read.
        assertTrue("radius in cm" in completions().last().getAsJsonObject("extra").get("prefix").asString)
        state.codeCompletionUseLocalFileEnabled = false
    }

    @Test @Order(6)
    fun `the model chosen in the settings is asked`() {
        state.serverCodeModel = "server/server-completion-model"
        state.defaultCodeCompletionModel = "server/server-completion-model"
        h.run("action cockpit.CustomMultilineCompletionActionCall")
        Thread.sleep(1200)
        // The request names the model without its "server/" prefix.
        assertEquals("server-completion-model", completions().last().get("model").asString)
    }

    @Test @Order(7)
    fun `once every word was accepted one by one, Tab goes to the editor`() {
        typeAt("val p: Point =", "\\n    val y =")
        shown("CockpitCustomElementRenderer val y =")
        repeat(5) { h.run("key ctrl RIGHT") } // val, space, y, space, =
        assertTrue("    val y =val y =" in editorText(), editorText())
        Thread.sleep(1200)
        val adopted = h.server.tracks.count { it.get("event").asString == "code_completion_adopted" }
        val from = h.output.length
        // With every word already accepted, no suggestion is left, so Tab reaches the editor and
        // no further adoption is recorded.
        h.run("key TAB")
        assertTrue("performed EditorTab" in h.output.substring(from), h.output.substring(from))
        Thread.sleep(1200)
        assertEquals(adopted, h.server.tracks.count { it.get("event").asString == "code_completion_adopted" })
    }

    @Test @Order(8)
    fun `a recent file's window longer than the context budget is left out`() {
        // The model chosen above has no context window entry: 1024 tokens, so 0.9 × 1024 × 3.5 = 3225 characters in all.
        File(h.folder, "src/app/Wide.kt").writeText("    val shape = Circle(2.0) // ${"w".repeat(180)}\n".repeat(20))
        // Each Wide.kt line has 212 characters, so its one 20-line window has 4239 characters,
        // above the 3225 budget, although it shares words such as shape and Circle with the query.
        // Opening Main.kt again makes it the selected editor.
        h.run("open src/app/Wide.kt", "open src/app/Main.kt")
        state.codeCompletionUseLocalFileEnabled = true
        typeAt("val p: Point =", "\\n    val w =")
        // Turned off right after typing so the settings do not carry over.
        state.codeCompletionUseLocalFileEnabled = false
        val prefix = completions().last().getAsJsonObject("extra").get("prefix").asString
        // The smaller Shapes.kt window still fits, so only the oversized window is dropped.
        assertTrue("fun describe(circle: Circle): String {" in prefix, prefix)
        assertTrue("w".repeat(180) !in prefix, prefix)
    }
}
