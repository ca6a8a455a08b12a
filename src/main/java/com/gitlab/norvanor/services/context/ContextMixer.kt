/*
 * Builds autocomplete context by merging snippets from a cached retriever with definitions of
 * references found at the cursor through PSI. Both lists become sets and are fused by fuseResults
 * using per-line identities. Snippets are then taken in fused order while they fit a character
 * budget that already counts the document prefix and suffix, and per-retriever counts and position
 * bits are returned with them.
 */
package com.gitlab.norvanor.services.context

import com.gitlab.norvanor.psi.CallReference
import com.gitlab.norvanor.psi.PsiUtils
import com.intellij.openapi.application.ReadAction

class ContextMixer(private val localRetriever: CachedRetriever) : AutoCloseable {
    fun getContextWithPsi(options: GetContextOptions): ContextResult {
        // The retriever may answer from its cache; maxMs is fixed at 150 while maxChars comes from
        // the caller.
        val allSnippets = localRetriever.retrieve(
            ContextRetrieverOptions(
                document = options.document,
                docContext = options.docContext,
                editor = options.editor,
                hints = Hints(maxChars = options.maxChars, maxMs = 150)
            )
        )

        // Drops snippets whose uri equals the open editor's file path, keeping only other files.
        val otherFileSnippets = allSnippets.filter {
            it.uri != options.editor.getVirtualFile().path
        }.map {
            AutocompleteSymbolContextSnippet(
                uri = it.uri,
                startLine = it.startLine,
                endLine = it.endLine,
                content = it.content
            )
        }

        val filteredSnippets = filter(otherFileSnippets)


        // Reads PSI inside a non-blocking read action but waits for it here; references without a
        // definition path are dropped, so the non-null assertion below holds.
        val references = ReadAction.nonBlocking<List<AutocompleteSymbolContextSnippet>> {
            PsiUtils.getExtractedReferences(
                options.psiFile, options.position.offset, options.language
            ).stream().filter { it: CallReference ->
                it.definitionFilePath != null
            }.map { it: CallReference ->
                AutocompleteSymbolContextSnippet(
                    uri = it.definitionFilePath!!,
                    startLine = it.defineStartLine,
                    endLine = it.defineEndLine,
                    content = it.definitionStr,
                )
            }.toList()
        }.executeSynchronously()

        val results = listOf(
            mapOf(
                "identifier" to localRetriever.identifier,
                "snippets" to filteredSnippets.toSet(),
            ),
            mapOf(
                "identifier" to "psi",
                "snippets" to references.toSet(),
            ),
        )

        // Gives one identity per covered line, so start 3 and end 5 in a.kt yield a.kt:3, a.kt:4
        // and a.kt:5; an inverted range yields none.
        val rankingIdentities: (AutocompleteSymbolContextSnippet) -> List<String> =  {
            val startLine = it.startLine
            val endLine = it.endLine
            (startLine..endLine).map { line -> "${it.uri}:$line" }
        }

        val fusedResults = fuseResults(
            results.mapNotNull { it["snippets"] as? Set<AutocompleteSymbolContextSnippet> },
            rankingIdentities,
            { it.content },
        )

        var totalChars = options.docContext.prefix.length + options.docContext.suffix.length
        val mixedContext = mutableListOf<AutocompleteSymbolContextSnippet>()
        val retrieverStats = mutableMapOf<String, RetrieverStats>()

        // With maxChars 1000 and 900 already used, a 150-char snippet is skipped, yet a later
        // 80-char one still fits, since the loop never stops early.
        fusedResults.forEachIndexed { position, snippet ->
            if (totalChars + snippet.content.length <= options.maxChars) {
                mixedContext.add(snippet)
                totalChars += snippet.content.length

                // Credits the snippet to the first set holding an equal snippet, so one present in
                // both goes to the local retriever.
                val result = results.find { (it["snippets"] as Set<AutocompleteSymbolContextSnippet>).contains(snippet) }
                val retrieverId = result?.get("identifier") as? String

                if (retrieverId != null) {
                    val stats = retrieverStats.getOrPut(retrieverId) {
                        val candidateItems = results.find { result -> result["identifier"] == retrieverId }
                        RetrieverStats(
                            suggestedItems = 0,
                            retrievedItems = (candidateItems?.get("snippets") as? Set<*>)?.size ?: 0,
                            positionBitmap = 0
                        )
                    }
                    stats.suggestedItems += 1
                    // Bits record the index among fused results, not in mixedContext; only indexes
                    // 0 to 31 fit in the Int.
                    if (position < 32) {
                        stats.positionBitmap = stats.positionBitmap or (1 shl position)
                    }
                }
            }
        }

        return ContextResult(context = mixedContext, summary = retrieverStats)
    }


    override fun close() {
        localRetriever.dispose()
    }
}

fun filter(snippets: List<AutocompleteSymbolContextSnippet>): List<AutocompleteSymbolContextSnippet> {
    return snippets.mapNotNull { snippet -> snippet }
}
