import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import java.io.File
import java.util.Locale
import java.util.ResourceBundle

/**
 * Every message key the code uses resolves in each bundle and locale the code asks for (I18n.kt),
 * with as many placeholders as its callers pass to String.format.
 */
class MessageBundlesTest {
    private val sources = File("src/main/java").walk().filter { it.extension == "kt" }.map { it.readText() }.toList()

    /** getMessage: default locale or zh-CN; getPrompt/getCommitPrompt: the settings' zh-CN or en-CN. */
    private val locales = mapOf(
        "CockpitToolWindowFactory" to listOf(Locale.ROOT, Locale.forLanguageTag("zh-CN")),
        "Prompt" to listOf(Locale.ROOT, Locale.forLanguageTag("zh-CN"), Locale.forLanguageTag("en-CN")),
    )
    private val call = Regex("""\b(getMessage|getPrompt|getCommitPrompt)\("([^"]+)"\)""")
    private val button = Regex("""createButton\("[^"]*",\s*"([^"]+)"\)""")

    private fun bundle(base: String, locale: Locale): ResourceBundle = ResourceBundle.getBundle(
        base, locale, ResourceBundle.Control.getNoFallbackControl(ResourceBundle.Control.FORMAT_PROPERTIES))

    /** Commas up to the closing parenthesis of the call [s] is inside. */
    private fun commas(s: String): Int {
        var depth = 0
        var n = 0
        for (c in s) when (c) {
            '(', '[', '{' -> depth++
            ')', ']', '}' -> if (depth-- == 0) return n
            ',' -> if (depth == 0) n++
        }
        return n
    }

    /** Arguments a caller formats the key at [m] with: `get..("k").format(..)`, `String.format(get..("k"), ..)` or via `val v = get..("k")`; 0 if none. */
    private fun args(s: String, m: MatchResult): Int {
        val before = s.substring(0, m.range.first).trimEnd()
        val after = s.substring(m.range.last + 1)
        if (before.endsWith("String.format(")) return commas(after)
        if (after.trimStart().startsWith(".format(")) return commas(after.trimStart().removePrefix(".format(")) + 1
        val v = Regex("""val\s+(\w+)\s*=$""").find(before)?.groupValues?.get(1) ?: return 0
        val use = Regex("""String\.format\(\s*$v\s*,|\b$v\s*\.format\(""").find(after.take(400)) ?: return 0
        return commas(after.substring(use.range.last + 1)) + 1
    }

    @Test
    fun everyKeyResolvesWithItsPlaceholders() {
        // bundle to key to the argument counts its callers pass
        val uses = mutableMapOf<Pair<String, String>, MutableSet<Int>>()
        for (s in sources) {
            call.findAll(s).forEach {
                val base = if (it.groupValues[1] == "getMessage") "CockpitToolWindowFactory" else "Prompt"
                uses.getOrPut(base to it.groupValues[2]) { mutableSetOf() } += args(s, it)
            }
            button.findAll(s).forEach { uses.getOrPut("CockpitToolWindowFactory" to it.groupValues[1]) { mutableSetOf() } += 0 }
        }
        val wrong = mutableListOf<String>()
        for ((base, tags) in locales) for (locale in tags) {
            val b = bundle(base, locale)
            assertEquals(locale.language, b.locale.language, "no $base bundle for '$locale'")
            for ((k, counts) in uses) if (k.first == base) {
                val text = if (b.containsKey(k.second)) b.getString(k.second) else null
                val holes = text?.replace("%%", "")?.count { it == '%' }
                if (text == null || counts != setOf(holes)) wrong += "$base[$locale] ${k.second}: $holes placeholders, callers pass $counts"
            }
        }
        assertEquals(emptyList<String>(), wrong)
    }
}
