// Knowledge bases in the settings page: create, rename, re-index and delete answer the page's own
// option pane dialogs (through the start's dialog answerer), reach the CodeRider server replacement, and the tree shows it.
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/**
 * The class has no companion harness, so each test method gets a fresh project, server replacement
 * and settings.
 */
class KnowledgeBaseTest {
    private val h = Harness()

    /** Queues [answers], opens the settings page setting [set], and returns what it printed. */
    private fun settings(set: String, vararg answers: String): String {
        val mark = h.output.length
        h.run(*answers.map { "answer $it" }.toTypedArray(), "settings $set")
        return h.output.substring(mark)
    }

    /**
     * Takes the last settings page printout and cuts out the Knowledge Base tree value. The split
     * at "]]," drops one closing bracket, which is added back.
     */
    private fun tree(out: String) = out.lines().last { it.startsWith("start: settings page now") }.substringAfter("Knowledge Base/tree=").substringBefore("]],") + "]"

    @Test
    fun `a knowledge base is created, renamed, re-indexed after confirmation and deleted once its path is typed`() {
        h.run("""page {"command":"loginViaPAT","coderiderHost":"${h.host}","token":"t","savePAT":false}""")
        h.await("CodeRider: LOGGED_IN")
        // The queued answers are, in order: type Code, the project's URL on the replacement host,
        // an empty answer, and the name app.
        var out = settings("Knowledge Base/Create Knowledge Base=click", "Code", "${h.host}/group/app", "", "app")
        assertTrue("Dialog [Knowledge Base Type] Choose the knowledge base type [Documents, Code] -> Code" in out, out)
        // Create must have stored exactly one knowledge base on the server, with its path taken
        // from the URL.
        val rag = h.server.rags.values.single()
        assertEquals(listOf("group/app", "app", "codebase"), listOf("path", "name", "kb_type").map { rag.get(it).asString })
        assertTrue("group[ ], app (app) Code[ ]" in tree(out), out)

        out = settings("Knowledge Base/tree=app:Rename", "app2")
        assertEquals("app2", rag.get("name").asString)
        assertTrue("app (app2) Code" in tree(out), out)

        // The server record is changed directly, so only a sync from the server can show the
        // failure in the tree.
        rag.addProperty("status", "UPDATE_FAIL")
        assertTrue("Code Update failed" in tree(settings("Knowledge Base/Sync Knowledge Bases=click")))
        // Answering no to the confirmation keeps the tree as it was.
        out = settings("Knowledge Base/tree=app:Sync", "no")
        assertTrue("Dialog [Sync] Sync this knowledge base now? -> no" in out && "Code Update failed" in tree(out), out)
        assertEquals("DONE", rag.get("status").asString)
        assertTrue("Update failed" !in tree(settings("Knowledge Base/tree=app:Sync", "yes")))

        // Typing the name instead of the path does not match, so deletion is cancelled and the
        // server keeps the record.
        out = settings("Knowledge Base/tree=app:Delete", "app")
        assertTrue("Dialog [Cancelled] Deletion cancelled or the path does not match." in out && h.server.rags.isNotEmpty(), out)
        out = settings("Knowledge Base/tree=app:Delete", "group/app")
        assertTrue("Dialog [Confirm Deletion] Knowledge base to delete: group/app Type the path to confirm:  -> group/app" in out, out)
        assertTrue(h.server.rags.isEmpty() && "app" !in tree(out), out)

        // With no answer left for the name prompt, the dialog reads as cancelled and the name
        // falls back to the last path segment, lib.
        out = settings("Knowledge Base/Create Knowledge Base=click", "Code", "${h.host}/group/lib", "")
        assertTrue("Dialog [Input] Name (optional) -> Cancel" in out && "lib Code[ ]" in tree(out), out)
        h.server.rags.values.single().apply { addProperty("status", "CREATE_FAIL"); addProperty("reason_detail", "Error 008: too large") }
        out = settings("Knowledge Base/Sync Knowledge Bases=click")
        assertTrue("lib Code Creation failed[ ]" in tree(out), out)
    }
}
