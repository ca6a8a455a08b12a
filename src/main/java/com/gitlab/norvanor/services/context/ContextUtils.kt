package com.gitlab.norvanor.services.context

/**
 * Current document context containing position and prompt string
 */
fun getCurrentDocContext(position: Int, maxPrefixLength: Int, maxSuffixLength: Int, prefix: String, suffix: String ): DocumentContext {

    return DocumentContext(prefix, suffix, position, maxPrefixLength, maxSuffixLength)
}

/**
 * Get prefix based on current cursor position and max prefix length
 */
private fun getPrefix(completePrefix: String, offset: Int, maxPrefixLength: Int): String {
    val prefixLines = completePrefix.lines()
    return if (offset > maxPrefixLength) {
        val indexOfLastLineOverLimit = prefixLines.indexOfLast { it.length > maxPrefixLength }
        prefixLines.subList(indexOfLastLineOverLimit, prefixLines.size).joinToString("\n")
    } else {
        prefixLines.joinToString("\n")
    }
}

/**
 * Get suffix based on current cursor position and max suffix length
 * Similar to prefix but for text after cursor
 */
private fun getSuffix(completeSuffix: String, maxSuffixLength: Int): String {
    val suffixLines = completeSuffix.lines()
    var currentLength = 0
    // Running total of line lengths, newlines not counted. Lines "ab","cde" with max 4 sum to 2
    // then 5, so index 1 stops and only "ab" is kept.
    val lastIndex = suffixLines.indexOfFirst {
        currentLength += it.length
        currentLength > maxSuffixLength
    }
    
    // -1 means every line fits, so the whole suffix is kept.
    return suffixLines.subList(0, if (lastIndex == -1) suffixLines.size else lastIndex).joinToString("\n")
}

// RRF constant to control ranking
const val RRF_K = 60.0

/**
 * Fuse results from multiple retrievers using Reciprocal Rank Fusion (RRF)
 */
fun <T> fuseResults(
    retrievedSets: List<Set<T>>,
    rankingIdentities: (T) -> List<String>,
    getContent: (T) -> String
): Set<T> {
    // Create a map to store all results by their ranking identity (e.g., file path).
    // For each identity, store results from each retriever separately.
    // Example: {"file1.kt": {0: [result1, result2], 1: [result3, result4]}}
    val resultsByDocument = mutableMapOf<String, MutableMap<Int, MutableList<T>>>()

    // First pass: Collect and index results from all retrievers.
    retrievedSets.forEachIndexed { retrieverIndex, results ->
        results.forEach { result ->
            // Each result may have multiple ranking identities (e.g., its path and aliases).
            // Index this result under all its ranking identities.
            rankingIdentities(result).forEach { id ->
                // Store each result grouped by which retriever found it.
                resultsByDocument.getOrPut(id) { mutableMapOf() }
                    .getOrPut(retrieverIndex) { mutableListOf() }
                    .add(result)
            }
        }
    }

    // Calculate RRF scores for documents
    val documentScores = mutableMapOf<String, Double>()
    
    // Second pass: Calculate RRF scores
    retrievedSets.forEachIndexed { retrieverIndex, results ->
        results.forEachIndexed { rank, result ->
            // Ensure each document gets only one rank contribution per retriever
            rankingIdentities(result).forEach { id ->
                val bestForId = resultsByDocument[id]?.get(retrieverIndex)?.firstOrNull()
                // Compared with ==, so only the first result filed under an id by this retriever
                // adds a score, and each id scores at most once per retriever.
                if (bestForId == result) {
                    // rank is zero-based. An id ranked 0 by one retriever and 2 by another scores
                    // 1/60 + 1/62.
                    val retrieverWeight = 1.0 / (RRF_K + rank)
                    documentScores[id] = (documentScores[id] ?: 0.0) + retrieverWeight
                }
            }
        }
    }

    // sortedByDescending is stable, so equal scores keep the order in which ids were first scored.
    return documentScores.entries.sortedByDescending { item: Map.Entry<String, Double> -> item.value }
        .map { item: Map.Entry<String, Double> -> item.key }
        .flatMap { id ->
            (resultsByDocument[id] ?: return@flatMap emptyList<T>())
                .run {
                    val flattenedResults = mutableListOf<T>()
                    val maxCount = values.maxOfOrNull { it.size } ?: 0

                    // Round-robin across retrievers: the first result from each, then the second
                    // from each, in the order retrievers first filed the id.
                    for (i in 0 until maxCount) {
                        forEach { (_, group) ->
                            if (i < group.size) {
                                flattenedResults.add(group[i])
                            }
                        }
                    }
                    return@run flattenedResults
                }
                // Deduplicate snippets within the same document
                .fold(mutableListOf<T>()) { acc, value ->
                    val content = getContent(value)
                    // A snippet contained in a longer kept snippet is dropped. Identical contents
                    // are not treated as duplicates, so both stay.
                    val isDuplicate = acc.any { existing -> 
                        getContent(existing).contains(content) && getContent(existing) != content 
                    }

                    if (!isDuplicate) {
                        // A new snippet replaces kept snippets whose content it strictly contains.
                        acc.removeAll { existing -> 
                            content.contains(getContent(existing)) && content != getContent(existing) 
                        }
                        acc.add(value)
                    }
                    return@fold acc
                }
        }
        .toMutableSet()
}

const val CHARACTERS_PER_TOKEN = 3.5

fun tokensToChars(tokens: Double): Double {
    return tokens * CHARACTERS_PER_TOKEN
}

fun standardContextSizeHints(maxContextTokens: Int): ContextSizeHints {
    val maxPromptTokens = maxContextTokens.toDouble()
    val maxPromptChars = tokensToChars(maxPromptTokens)
    // Tokens become characters once. For 1000 tokens: 3500, then floor(0.9 × 3500) = 3150.
    val totalChars = Math.floor(0.9 * maxPromptChars).toInt()
    // For 3150: floor(0.4 × 3150) = 1260, the same as suffixChars. contextChars is
    // floor(0.2 × 3150) = 630.
    val prefixChars = Math.floor(0.4 * totalChars).toInt()
    val suffixChars = Math.floor(0.4 * totalChars).toInt()
    val contextChars = Math.floor(0.2 * totalChars).toInt()
    
    return ContextSizeHints(
        totalChars = totalChars,
        prefixChars = prefixChars,
        suffixChars = suffixChars,
        contextChars = contextChars
    )
}

fun getContextPrompt(filename: String, content: String, language: String, modelKey: String, provider: String): PromptString {
    val path = fromDisplayPath(filename)
    return when {
        // provider is matched exactly, but modelKey is matched ignoring case.
        provider == "qwen" -> PromptString("<|file_sep|>$path\n$content")
        modelKey.contains("server", ignoreCase = true) ||
                modelKey.contains("deepseek", ignoreCase = true) -> PromptString("#$path\n$content")
        else -> {
            val commentStart = getCommentStart(language)
            PromptString("$commentStart Here is a reference snippet of code from $path:\n\n$content")
        }
    }
}

/**
 * Returns only an opening marker. The html and css forms are never closed, and null or unknown
 * languages fall back to "// ".
 */
fun getCommentStart(language: String?): String {
    return when (language?.lowercase()) {
        "kotlin","java","javascript","typescript",
        "json"->"// "
        "python" -> "# "
        "xml","html" -> "<!-- "
        "css" -> "/* "
        null -> "// "
        else -> "// "
    }
}

fun fromDisplayPath(filename: String): String {
    return filename
}

fun getIntroString(intro: List<PromptString>, languageConfig: LanguageConfig?, modelKey: String): PromptString {
    // Case-sensitive here, unlike the model checks in getContextPrompt.
    val commentIntro = !(modelKey.contains("deepseek") ||
            modelKey.contains("server") ||
            modelKey.contains("maas"))

    return if (commentIntro) {
        // Each line gets a comment prefix, including the blank lines between intro parts, and the
        // result ends with a newline.
        val commented = PromptString.join(intro, PromptString("\n\n")).toStringValue()
            .split("\n")
            .map { PromptString("${languageConfig?.commentStart ?: "// "}$it") }
        PromptString("${PromptString.join(commented, PromptString("\n")).toStringValue()}\n")
    } else {
        PromptString("${PromptString.join(intro, PromptString("\n\n")).toStringValue()}\n")
    }
}

fun getLanguageConfig(languageId: String): LanguageConfig? {

    // languageId must match exactly and in lower case; any other id yields null.
    return when (languageId) {
        "python" -> LanguageConfig(
            startBlock = ":",
            blockMiddle = Regex("^[\\t ]*(elif |else:)"),
            endBlock = null,
            commentStart = "# "
        )
        "elixir" -> LanguageConfig(
            startBlock = "do",
            blockMiddle = Regex("^[\\t ]*(else|else do)"),
            endBlock = "end",
            commentStart = "# "
        )
        "javascript","typescript","vue","svelte","php","javascriptreact","typescriptreact","rust","c","cpp","java","go","csharp", "dart","astro","kotlin" -> LanguageConfig(
            startBlock = "{",
            blockMiddle = Regex("^[\\t ]*} else"),
            endBlock = "}",
            commentStart = "// "
        )
        else -> null
    }
}
