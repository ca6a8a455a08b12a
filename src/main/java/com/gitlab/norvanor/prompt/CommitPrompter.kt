package com.gitlab.norvanor.prompt

import com.gitlab.norvanor.common.getCommitPrompt
import com.intellij.openapi.vcs.changes.Change

/**
 * Builds the request for a commit message, in the commit message language.
 */
object CommitPrompter {
    /**
     * One changed file: its path, how it changed and its lines (the new or old content, or the diff).
     */
    data class FileChange(val path: String, val type: Change.Type, val lines: List<String>)

    fun generateSummaryPrompt(changes: List<FileChange>, language: String): String =
        getCommitPrompt("prompt.commit.summary").format(language, changes.joinToString("\n\n") {
            "${it.type} ${it.path}\n${it.lines.joinToString("\n")}"
        })
}
