// Commit message generation and diff review from the start, on a Git repository with staged and unstaged changes.
import com.gitlab.norvanor.actions.getProjectLanguage
import com.gitlab.norvanor.config.getKbId
import com.gitlab.norvanor.config.getRemoteRepositoryUrl
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.MethodOrderer
import org.junit.jupiter.api.Order
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestMethodOrder
import java.io.File

/**
 * Tests run in order: test 1 needs the clean tree the initial commit leaves, and tests 3 and 4
 * review the changes that test 2 makes.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation::class)
class GitJobsTest {
    companion object {
        /**
         * `ragsJson` lists knowledge base kb7 for path `group/app`, which test 5 finds through the
         * folder's origin remote.
         */
        val h = Harness(
            mapOf("Main.kt" to "fun main() {\n    println(\"hi\")\n}\n", "notes.md" to "old notes\n", "gone.py" to "x = 1\n"),
            mapOf("gitlabHost" to "http://127.0.0.1:1", "defaultCommitLanguage" to "en",
                "ragsJson" to """[{"project_id":"kb7","status":"DONE","path":"group/app","kb_type":"codebase"}]""") + Harness.signedIn()
        )
        /**
         * Canonical, because the prompts in test 2 name each file by this absolute path.
         */
        val base = h.folder.canonicalPath

        /**
         * Runs git in the project folder and fails the test on any exit code but 0. Git's output
         * is not read.
         */
        fun git(vararg args: String) = assertEquals(0, ProcessBuilder(listOf("git") + args).directory(h.folder).start().waitFor())

        init {
            // The author is given with `-c`, so the commit doesn't depend on a git identity being
            // configured. All three files are committed, and the tree starts clean.
            git("init", "-q"); git("add", "."); git("-c", "user.name=A", "-c", "user.email=a@b.c", "commit", "-q", "-m", "init")
        }

        /** The content of the last question sent to the LLM once [text] is in it. */
        fun question(text: String): String {
            // Waits for the harness to log a POST to the LLM before polling the recorded requests.
            h.await("coderider: POST /api/v1/llm")
            // Up to 100 tries, 100 ms apart. The `return` inside the inline `repeat` leaves
            // `question` with the content.
            repeat(100) {
                h.server.requests.lastOrNull()?.getAsJsonArray("messages")?.last()?.asJsonObject?.get("content")?.asString
                    ?.takeIf { text in it }?.let { return it }
                Thread.sleep(100)
            }
            throw AssertionError("no question with $text: ${h.server.requests}")
        }
    }

    @Test @Order(1)
    fun `with no change no commit message is asked for`() {
        h.run("commit", "action cockpit.GenerateCommitMessageAction", "wait 1000", "state")
        // With nothing to commit, the commit message stays empty and the next line shows that no
        // request reached the server.
        h.await("state: commit message <<>>")
        assertTrue(h.server.requests.isEmpty())
    }

    @Test @Order(2)
    fun `the commit message is written from each change's diff in the commit language`() {
        // Each kind of change appears once: Main.kt is modified but not staged, gone.py's removal
        // is staged, and Util.kt is added and staged.
        File(h.folder, "Main.kt").writeText("fun main() {\n    println(\"hello\")\n}\n")
        git("rm", "-q", "gone.py")
        File(h.folder, "Util.kt").writeText("fun util() = 42\n")
        git("add", "Util.kt")
        h.run("commit", "action cockpit.GenerateCommitMessageAction")
        // The deleted file comes last in the prompt, so waiting for `gone.py` waits for the whole
        // prompt.
        val prompt = question("gone.py")
        assertTrue(prompt.startsWith("Write a git commit message for the changes below (project language: Kotlin)"), prompt)
        // A modified file is given as its git diff. The new and deleted files on the next lines
        // are given as their whole text.
        assertTrue("MODIFICATION $base/Main.kt\ndiff --git a/Main.kt b/Main.kt" in prompt && "-    println(\"hi\")\n+    println(\"hello\")" in prompt, prompt)
        assertTrue("NEW $base/Util.kt\nfun util() = 42\n" in prompt, prompt)
        assertTrue("DELETED $base/gone.py\nx = 1\n" in prompt, prompt)
        // Polls `state` until the printed commit message ends with the deleted file's entry, so
        // the check below reads the finished message.
        repeat(100) { if ("gone.py x = 1>>" !in h.output) { h.run("state"); Thread.sleep(100) } }
        assertTrue(h.await("state: commit message <<").startsWith("state: commit message <<Write a git commit message for the changes below"))
    }

    @Test @Order(3)
    fun `the diff of a local change is reviewed in the chat, an added file by its text`() {
        val from = h.output.length
        h.run("diff Main.kt", "action cockpit.GeneratePreviewAction")
        // The prompt carries Main.kt's unstaged diff with the added line.
        assertTrue("+    println(\"hello\")" in question("我现在有这些变化diff --git a/Main.kt b/Main.kt"))
        // Waits for a finished assistant message in the chat that contains the changed line.
        h.received("page", "chatMessages", from) { m ->
            m.getAsJsonArray("messages").map { it.asJsonObject }.any {
                it.get("speaker").asString == "assistant" && it.get("status").asString == "finished" && "println(\"hello\")" in it.get("text").asString
            }
        }
        h.run("diff Util.kt", "action cockpit.GeneratePreviewAction")
        // An added file is sent as its text instead of a diff.
        question("我现在新增了文件fun util() = 42\n，麻烦帮我review一下")
    }

    @Test @Order(4)
    fun `two texts are diffed for review, and a diff with a side missing gets the warning`() {
        h.run("diff Main.kt notes.md", "action cockpit.GeneratePreviewAction")
        // Two files are compared under the labels `Base` and `Current`, so Main.kt's lines appear
        // as removed.
        assertTrue("-fun main() {" in question("diff --git a/Base b/Current"))
        h.run("diff file:notes.md file:Main.kt", "action cockpit.GeneratePreviewAction")
        // With the sides swapped, Main.kt's lines appear as added and notes.md's as removed.
        assertTrue("+fun main() {" in question("-old notes"))
        h.run("diff - notes.md", "action cockpit.GeneratePreviewAction")
        // A `-` side means that one side is missing, so a tip dialog is shown and nothing is
        // asked.
        h.await("Dialog [Tips] There is no diff to review.")
    }

    @Test @Order(5)
    fun `language, remote and knowledge base are read from the folder`() {
        // `mirror` is added first. The URL returned below is still `origin`'s.
        git("remote", "add", "mirror", "https://elsewhere.test/group/app.git")
        git("remote", "add", "origin", "http://127.0.0.1:1/group/app.git")
        assertEquals("http://127.0.0.1:1/group/app.git", getRemoteRepositoryUrl(h.project))
        // kb7 is chosen because its path `group/app` matches the origin URL's path.
        assertEquals("kb7", getKbId(h.project))
        assertEquals("Kotlin", getProjectLanguage(h.project)) // the .git folder is passed over
        File(h.folder, "A.txt").writeText("first")
        // After a new text file is added, the folder's language is reported as `Plain text`.
        assertEquals("Plain text", getProjectLanguage(h.project))
    }
}
