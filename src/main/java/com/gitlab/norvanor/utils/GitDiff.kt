package com.gitlab.norvanor.utils

import com.intellij.openapi.project.Project
import java.io.File
import java.nio.file.Files

/**
 * The `git diff` of a changed file against HEAD, run in the project folder; a moved file gives
 * both paths. Empty when git fails.
 */
fun getGitDiff(project: Project, beforePath: String?, afterPath: String?): String =
    git(File(project.basePath ?: "."), listOf("diff", "HEAD", "--") + listOfNotNull(beforePath, afterPath).distinct())

/**
 * A unified diff of two texts, naming the sides a/<beforeLabel> and b/<afterLabel>.
 */
fun getDiffByPathAndContent(project: Project, beforeLabel: String, afterLabel: String, before: String, after: String): String {
    val dir = Files.createTempDirectory("diff").toFile()
    try {
        File(dir, "a/$beforeLabel").apply { parentFile.mkdirs() }.writeText(before)
        File(dir, "b/$afterLabel").apply { parentFile.mkdirs() }.writeText(after)
        return git(dir, listOf("diff", "--no-index", "--no-prefix", "--", "a/$beforeLabel", "b/$afterLabel"))
    } finally {
        dir.deleteRecursively()
    }
}

private fun git(dir: File, args: List<String>): String {
    val process = ProcessBuilder(listOf("git") + args).directory(dir)
        .redirectError(ProcessBuilder.Redirect.DISCARD).start()
    return process.inputStream.bufferedReader().readText().also { process.waitFor() }
}
