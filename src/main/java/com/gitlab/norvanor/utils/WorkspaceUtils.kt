package com.gitlab.norvanor.utils

import com.intellij.diff.DiffContentFactory
import com.intellij.diff.DiffManager
import com.intellij.diff.requests.SimpleDiffRequest
import com.intellij.openapi.application.invokeLater
import com.intellij.openapi.fileTypes.FileTypeManager
import com.intellij.openapi.project.Project
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * The status of the knowledge base built from this workspace's repository, or null when there is
 * none.
 */
fun getWorkSpaceRagStatus(project: Project): String? = getRag(project)?.status

/**
 * A git URI for a file at the revision its query names, e.g. git:/src/A.kt?commit=abc.
 */
fun createCustomUri(path: String?, query: Map<String, String>): CustomURI = CustomURI("git", path = path, query = query)

/**
 * The file's text at the commit, read with `git show` in the project folder; with no commit, the
 * text on disk. Null when it cannot be read.
 */
fun getFileContentFromCommit(project: Project, commit: String?, file: CustomURI): String? {
    val path = file.getPath() ?: return null
    val basePath = project.basePath ?: return null
    val absolute = if (File(path).isAbsolute) File(path) else File(basePath, path)
    if (commit.isNullOrEmpty()) return absolute.takeIf { it.isFile }?.readText()
    val relative = absolute.relativeTo(File(basePath)).invariantSeparatorsPath
    val process = ProcessBuilder("git", "show", "$commit:./$relative").directory(File(basePath)).start()
    val text = process.inputStream.bufferedReader().readText()
    return if (process.waitFor(30, TimeUnit.SECONDS) && process.exitValue() == 0) text else null
}

/**
 * Opens the IDE's diff viewer on the two texts, on the UI thread.
 */
fun showDiffInJetbrains(
    project: Project,
    basePath: String?,
    baseContent: String,
    headPath: String?,
    headContent: String,
    title: String
) {
    val factory = DiffContentFactory.getInstance()
    val fileType = FileTypeManager.getInstance().getFileTypeByFileName(headPath ?: basePath ?: "")
    val request = SimpleDiffRequest(
        title,
        factory.create(project, baseContent, fileType),
        factory.create(project, headContent, fileType),
        basePath,
        headPath
    )
    invokeLater { DiffManager.getInstance().showDiff(project, request) }
}
