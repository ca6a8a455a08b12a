// Inline quick commands and code actions from the start against the CodeRider server replacement: the buttons above
// classes and functions, their five commands streamed into the editor as diffs with lenses, the editor actions and
// the chat's code commands.
import com.gitlab.norvanor.common.getPrompt
import com.gitlab.norvanor.config.CockpitConfiguration
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.editor.impl.DocumentImpl
import com.intellij.openapi.fileEditor.FileEditorManager
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.MethodOrderer
import org.junit.jupiter.api.Order
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestMethodOrder
import java.io.File
import javax.swing.SwingUtilities

@TestMethodOrder(MethodOrderer.OrderAnnotation::class)
class InlineCommandsTest {
    companion object {
        const val GRID = "package app;\n\npublic class Grid {\n    public int span(int a, int b) {\n        return b - a;\n    }\n}\n"
        val h = Harness(mapOf("src/main/kotlin/app/Shapes.kt" to Harness.SHAPES, "src/main/java/app/Grid.java" to GRID,
            "src/test/java/app/GridTest.java" to "class GridTest {}\n"), mapOf("defaultChatLanguage" to "en-US") + Harness.signedIn()
        ).also { it.run("page {\"command\":\"routed\",\"page\":\"/chat\"}", "open src/main/kotlin/app/Shapes.kt") }
        val describe = Harness.SHAPES.indexOf("fun describe")
        /**
         * Reads whichever editor is selected, not always Shapes.kt, so the result depends on the
         * last "open" or on an editor the plugin switched to.
         */
        fun text() = FileEditorManager.getInstance(h.project).selectedTextEditor!!.document.text
        /**
         * A chat answer counts as done only when the first entry in its messages array is the
         * assistant's and has status "finished". Later entries are not looked at.
         */
        fun answered(m: com.google.gson.JsonObject) = m.getAsJsonArray("messages")[0].asJsonObject.let { it.get("speaker").asString == "assistant" && it.get("status").asString == "finished" }
        /**
         * This is the text of the last message in the newest request the server replacement got,
         * which is the prompt the plugin sent for the latest command.
         */
        fun lastQuestion() = h.server.requests.last().getAsJsonArray("messages").last().asJsonObject.get("content").asString

        /** Runs `state` until the state printed holds each of [texts]; returns that state. */
        fun shown(vararg texts: String): String {
            // Polls for up to 15 seconds, every 100 ms, before giving up.
            val end = System.currentTimeMillis() + 15000
            while (System.currentTimeMillis() < end) {
                // Each round marks the output length before it prints state, so only that round's
                // printout is searched and an older state cannot satisfy the check.
                val from = h.output.length
                h.run("state")
                val state = h.output.substring(from)
                if (texts.all { it in state }) return state
                Thread.sleep(100)
            }
            throw AssertionError("no state shows ${texts.toList()} in:\n${h.output.takeLast(3000)}")
        }

        /** Clicks the button at [offset] and picks [command] (and types [input] where it asks). */
        fun command(offset: Int, command: String, vararg input: String) {
            // Waits until a button is drawn at the offset. Clicking before that would find no
            // inlay.
            shown("inlay at $offset CockpitInlineQuickCommandRender")
            // Answers left unused by an earlier test are dropped, so they cannot be taken by this
            // popup.
            start.Host.dialogAnswers.clear()
            // The answers are queued before the click because the popup and the input dialog take
            // them in order as they open: first the command, then each input.
            h.run("answer $command", *input.map { "answer $it" }.toTypedArray(), "click $offset")
        }
    }

    @Test @Order(1)
    fun `each class and function has a button above it, made again after edits and gone with the setting off`() {
        shown("inlay at 13 CockpitInlineQuickCommandRender lines 2-4", "inlay at 48 CockpitInlineQuickCommandRender lines 3-3",
            "inlay at $describe CockpitInlineQuickCommandRender lines 6-8")
        h.run("open src/main/java/app/Grid.java")
        shown("inlay at 14 CockpitInlineQuickCommandRender lines 2-6", "inlay at 34 CockpitInlineQuickCommandRender lines 3-5")
        // Typing a comment line at offset 0 pushes everything down one line. The expected ranges
        // become 3-5 for the class and 7-9 for describe, which proves the buttons are rebuilt
        // after the edit.
        h.run("open src/main/kotlin/app/Shapes.kt", "caret 0", "type // shapes\\n")
        shown("CockpitInlineQuickCommandRender lines 3-5", "CockpitInlineQuickCommandRender lines 7-9")
        CockpitConfiguration.getInstance().state.inlineButtonEnable = false
        // Any edit makes the buttons be worked out again. With the setting off, that pass must
        // leave none.
        h.run("type \\n")
        assertFalse("CockpitInlineQuickCommandRender" in shown("state: text"))
        CockpitConfiguration.getInstance().state.inlineButtonEnable = true
        val document = FileEditorManager.getInstance(h.project).selectedTextEditor!!.document
        // Typing left "// shapes\n\n" in front of the package line, which is 10 plus 1 characters,
        // so removing 11 restores SHAPES exactly. IntelliJ needs document writes inside a write
        // command on the event thread, hence invokeAndWait.
        SwingUtilities.invokeAndWait { WriteCommandAction.runWriteCommandAction(h.project) { document.replaceString(0, 11, "") } }
        shown("inlay at $describe CockpitInlineQuickCommandRender lines 6-8")
        assertEquals(Harness.SHAPES, text())
    }

    @Test @Order(2)
    fun `Edit streams the answer in as a diff, reject restores the old lines, accept keeps the new, a second stream is refused`() {
        val from = h.output.length
        // Starts an Edit of describe with the instruction "name it". The click on the next line
        // comes while that stream is still running.
        command(describe, "Edit", "name it")
        h.run("answer Comments", "click $describe")
        assertTrue("Popup [CodeRider] [Edit, Tests, Comments, Optimize, Explain] -> Edit" in h.output.substring(from))
        assertTrue("Popup [Edit code] (input) -> name it" in h.output.substring(from))
        // A second command in the same editor is refused with a hint instead of starting a second
        // stream.
        assertTrue("hint: An edit is already running in this editor." in h.output.substring(from))
        // The refused click may leave answers queued, so they are cleared before later commands.
        start.Host.dialogAnswers.clear()
        // The diff shows the old describe block as removed lines, with Accept and Reject lenses
        // over the new text.
        shown("LensWidgetGroup Accept | Reject", "RemovedLines fun describe(circle: Circle): String {\\n    return \"circle \" + circle.radius\\n}\\n")
        // The streamed text is checked to end with the instruction in its tags, which the answer
        // carries back from the request.
        assertTrue(text().endsWith("<INSTRUCTIONS7390>name it</INSTRUCTIONS7390>\n"))
        assertTrue("<SELECTEDCODE7662>fun describe(circle: Circle): String {\n" in lastQuestion())
        // Reject must bring back the document exactly as it was before the Edit began.
        h.run("click $describe Reject")
        assertEquals(Harness.SHAPES, text())
        command(describe, "Edit", "name it")
        shown("LensWidgetGroup Accept | Reject")
        h.run("click $describe Accept")
        assertFalse("RemovedLines" in shown("state: text"))
        // After Accept, everything before describe is unchanged and the streamed answer starts
        // where describe stood.
        assertTrue(text().startsWith(Harness.SHAPES.substring(0, describe) + "This is part of the file:"))
    }

    @Test @Order(3)
    fun `Tests streams into a new test file beside the source, or into a copy shown as a diff with the existing one`() {
        // Offset 13 is the Circle class. Shapes.kt has no test file yet, so the answer must open a
        // new ShapesTest.kt in src/test/kotlin/app.
        command(13, "Tests")
        shown("editor ${File(h.folder, "src/test/kotlin/app/ShapesTest.kt").canonicalPath}", "LensWidgetGroup Accept | Reject")
        assertTrue(text().startsWith("This is part of the file: ${File(h.folder, "src/main/kotlin/app/Shapes.kt").canonicalPath} Target file path: "))
        // The button fills the test prompt with the path relative to the project, the language
        // name "Kotlin" and the class text without its trailing newline.
        assertEquals(String.format(getPrompt("prompt.generate.test"), "src/main/kotlin/app/Shapes.kt", "Kotlin", "class Circle(val radius: Double) {\n    fun area(): Double = radius * radius\n}"),
            lastQuestion().substringAfter("<INSTRUCTIONS7390>").substringBefore("</INSTRUCTIONS7390>"))
        val from = h.output.length
        h.run("open src/main/java/app/Grid.java")
        command(14, "Tests")
        // GridTest.java already exists, so the answer is shown in a diff window. The file on disk
        // must stay as written, which the assertion below checks.
        h.await("Diff [Diff]")
        assertTrue("Popup [CodeRider] [Edit, Tests, Comments, Optimize, Explain] -> Tests" in h.output.substring(from))
        assertEquals("class GridTest {}\n", File(h.folder, "src/test/java/app/GridTest.java").readText())
    }

    @Test @Order(4)
    fun `Comments and Optimize stream into the editor from the button and from the editor actions`() {
        h.run("open src/main/java/app/Grid.java")
        command(34, "Comments")
        shown("LensWidgetGroup Accept | Reject")
        val method = "    public int span(int a, int b) {\n        return b - a;\n    }"
        // From the button, the prompt gets the language as "Java".
        assertEquals(String.format(getPrompt("prompt.document.code"), "Java", method), lastQuestion())
        // The selection runs from 34 to the first "\n}" in GRID. That is the end of the method's
        // closing brace line, just before the class's closing brace, so it covers the same text as
        // method.
        h.run("click 34 Reject", "select 34 ${GRID.indexOf("\n}")}", "action cockpit.CommentsAction")
        shown("LensWidgetGroup Accept | Reject")
        // From the editor action, the same prompt gets the language as lower-case "java".
        assertEquals(String.format(getPrompt("prompt.document.code"), "java", method), lastQuestion())
        h.run("click 34 Reject")
        command(34, "Optimize")
        shown("LensWidgetGroup Accept | Reject")
        assertTrue(String.format(getPrompt("prompt.smell.code"), "src/main/java/app/Grid.java", method) in lastQuestion())
        val path = File(h.folder, "src/main/java/app/Grid.java").canonicalPath
        h.run("click 34 Reject", "select 34 ${GRID.indexOf("\n}")}", "action cockpit.CodeOptAction")
        shown("LensWidgetGroup Accept | Reject")
        assertTrue(String.format(getPrompt("prompt.smell.code"), path, method) in lastQuestion())
        h.run("click 34 Reject")
        // Every command here was rejected, so Grid.java must be back to GRID exactly.
        assertEquals(GRID, text())
    }

    @Test @Order(5)
    fun `Explain asks the chat about the block, from the button and from the editor action`() {
        h.run("open src/main/java/app/Grid.java")
        val method = "    public int span(int a, int b) {\n        return b - a;\n    }"
        var from = h.output.length
        command(34, "Explain")
        // Explain writes nothing into the editor. It asks in the chat, and the test waits for a
        // finished assistant answer in the tool window page.
        h.received("page", "chatMessages", from) { answered(it) }
        assertEquals(String.format(getPrompt("prompt.explain.code"), "src/main/java/app/Grid.java", method), lastQuestion())
        from = h.output.length
        h.run("select 34 ${GRID.indexOf("\n}")}", "action cockpit.CodeExplainAction")
        h.received("page", "chatMessages", from) { answered(it) }
        // As with the other actions, the editor action's prompt carries the canonical path where
        // the button's carries the relative one.
        assertEquals(String.format(getPrompt("prompt.explain.code"), File(h.folder, "src/main/java/app/Grid.java").canonicalPath, method), lastQuestion())
    }

    @Test @Order(6)
    fun `the chat's code commands stream into the mentioned lines`() {
        val code = "    public int span(int a, int b) {\n        return b - a;\n    }"
        val path = File(h.folder, "src/main/java/app/Grid.java").canonicalPath
        val mention = """"messageExtra":{"fileMentions":[{"data":{"label":"Grid.java:4-6","codePath":"src/main/java/app/Grid.java","codeContent":${com.google.gson.Gson().toJson(code)}}}]}"""
        for ((type, prompt) in listOf("document-code" to String.format(getPrompt("prompt.document.code"), "java", code),
            "smell-code" to String.format(getPrompt("prompt.smell.code"), path, code))) {
            // Shapes.kt is selected before each submit. Seeing the Grid.java editor afterwards
            // proves the command opened the mentioned file itself.
            h.run("open src/main/kotlin/app/Shapes.kt", """page {"command":"chatSubmit","payload":{"text":"$type","displayText":"$type","commandType":"$type",$mention}}""")
            shown("editor $path", "LensWidgetGroup Accept | Reject")
            assertTrue(lastQuestion().contains(prompt), lastQuestion())
            // Rejecting each stream leaves Grid.java unchanged for the next loop round and for the
            // final check.
            h.run("click 34 Reject")
        }
        assertEquals(GRID, text())
    }

    @Test @Order(7)
    fun `a block too long for the model is not sent`() {
        // One function of 3000 lines of 14 characters each, about 42000 characters, big enough for
        // the length check to refuse sending it.
        File(h.folder, "src/main/kotlin/app/Big.kt").writeText("fun big() {\n" + "    val x = 1\n".repeat(3000) + "}\n")
        h.run("open src/main/kotlin/app/Big.kt")
        shown("inlay at 0 CockpitInlineQuickCommandRender")
        command(0, "Optimize")
        // The hint is matched only up to its opening bracket, because the printed sizes that
        // follow are not fixed here.
        h.await("hint: The code is too long for the model (")
    }

    @Test @Order(8)
    fun `after an accepted edit the buttons below it stand for their moved lines`() {
        File(h.folder, "src/main/kotlin/app/Calc.kt").writeText("class Calc {\n    fun add(a: Int, b: Int): Int {\n        return a + b\n    }\n\n    fun sub(a: Int, b: Int) = a - b\n}\n")
        h.run("open src/main/kotlin/app/Calc.kt")
        shown("CockpitInlineQuickCommandRender lines 5-5")
        command(13, "Edit", "shorter")
        shown("LensWidgetGroup Accept | Reject")
        h.run("click 13 Accept")
        // This is the zero-based line where sub now stands after the accepted edit replaced add's
        // block.
        val lines = text().lines().indexOfFirst { it.startsWith("    fun sub") }
        assertTrue(lines < 5, text())
        // The button for sub must report its new line, not the one it had before the edit.
        shown("CockpitInlineQuickCommandRender lines $lines-$lines")
    }

    @Test @Order(9)
    fun `with the setting off a newly opened file gets no buttons`() {
        // The setting is turned off before the file is first opened, so no button pass with it on
        // ever runs on Item.kt.
        CockpitConfiguration.getInstance().state.inlineButtonEnable = false
        File(h.folder, "src/main/kotlin/app/Item.kt").writeText("class Item(val name: String)\n")
        // The one-second wait gives a button pass that might run late the time to show up before
        // the check.
        h.run("open src/main/kotlin/app/Item.kt", "wait 1000")
        assertFalse("CockpitInlineQuickCommandRender" in shown("state: text"))
        // The setting is turned back on because this class's tests share one project and its
        // settings.
        CockpitConfiguration.getInstance().state.inlineButtonEnable = true
    }

    @Test @Order(10)
    fun `logging out takes the buttons away`() {
        start.Host.dialogAnswers.clear()
        // The status bar widget's popup answers "Log Out" from the dialog queue.
        h.run("open src/main/kotlin/app/Shapes.kt", "answer Log Out", "widget gitlab.CockpitWidget")
        // Gives the logout time to reach the editors before the state is read.
        Thread.sleep(500)
        assertFalse("CockpitInlineQuickCommandRender" in shown("state: text"))
    }

    @Test @Order(11)
    fun `the editor actions return quietly in an editor with no file`() {
        // An editor made straight from a document has no file behind it, which is the case under
        // test.
        val editor = EditorFactory.getInstance().createEditor(DocumentImpl("val x = 1\n"), h.project)
        editor.selectionModel.setSelection(0, 9)
        // The context answers only the project and editor keys. Every other data id gets null.
        val context = DataContext { id -> mapOf("project" to h.project, "editor" to editor)[id] }
        val sent = h.server.requests.size
        for (id in listOf("cockpit.CodeExplainAction", "cockpit.CodeOptAction", "cockpit.CommentsAction")) {
            val action = ActionManager.getInstance().getAction(id)
            // Each action runs on the event thread as it would from a menu, with a copy of its own
            // presentation.
            SwingUtilities.invokeAndWait { action.actionPerformed(AnActionEvent.createFromDataContext("test", action.templatePresentation.clone(), context)) }
        }
        // Any request the actions sent would be asynchronous, so the count is compared only after
        // a pause.
        Thread.sleep(500)
        assertEquals(sent, h.server.requests.size)
    }
}
