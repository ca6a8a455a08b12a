package unnamed

import com.gitlab.norvanor.services.context.CachedRetriever
import com.gitlab.norvanor.services.context.ContextRetrieverOptions
import com.gitlab.norvanor.services.context.DocumentHistory
import com.gitlab.norvanor.services.context.MatchWithFileUri
import com.gitlab.norvanor.services.context.TabGroup
import com.gitlab.norvanor.services.context.getLanguageFromDocument
import com.gitlab.norvanor.services.context.getVirtualFile

private const val WINDOW_LINES = 20
private const val MAX_MATCHES = 5
private val WORD = Regex("\\w+")

/**
 * Finds, in the recently used files of the same language, the windows of lines whose words are most
 * like the words of the lines just before the caret (Jaccard similarity of the two word sets).
 */
class JaccardSimilarityRetriever(private val history: DocumentHistory) : CachedRetriever() {
    override val identifier = "jaccard-similarity"
    override val tabGroups: List<TabGroup> = emptyList()

    override fun isSupportedForLanguageId(languageId: String) = true

    override fun toCacheKey(options: ContextRetrieverOptions) =
        "${getVirtualFile(options.document)?.url}:${query(options).hashCode()}"

    override fun doRetrieval(options: ContextRetrieverOptions): List<MatchWithFileUri> {
        val query = words(query(options))
        if (query.isEmpty()) return emptyList()
        val languageId = getLanguageFromDocument(options.document) ?: ""
        return history.lastN(history.window, languageId).filter { it != options.document }.mapNotNull { document ->
            val file = getVirtualFile(document) ?: return@mapNotNull null
            // Cached results are dropped when this file changes on disk (keyed by URL, as the invalidation is).
            addDependency(file.url)
            bestWindow(file.path, document.text.lines(), query)
        }.sortedByDescending { it.score }.take(MAX_MATCHES)
    }

    private fun query(options: ContextRetrieverOptions) =
        options.docContext.prefix.lines().takeLast(WINDOW_LINES).joinToString("\n")

    /** Windows overlap by half; the best one scoring above 0 is kept. Lines are 0-based. */
    private fun bestWindow(uri: String, lines: List<String>, query: Set<String>): MatchWithFileUri? {
        var best: MatchWithFileUri? = null
        var start = 0
        while (start < lines.size) {
            val end = minOf(start + WINDOW_LINES, lines.size)
            val window = lines.subList(start, end).joinToString("\n")
            val words = words(window)
            val score = (query intersect words).size.toDouble() / (query union words).size
            if (score > (best?.score ?: 0.0)) best = MatchWithFileUri(uri, score, window, start, end - 1)
            if (end == lines.size) break
            start += WINDOW_LINES / 2
        }
        return best
    }

    private fun words(text: String) = WORD.findAll(text).map { it.value }.toSet()
}
