/*
 * Parses a JSON message into SkipToFile with the window's Gson, finds that path on the local file
 * system and opens the file focused in the editor.
 */
package com.gitlab.norvanor.services

import com.gitlab.norvanor.common.SkipToFile
import com.intellij.openapi.application.invokeLater
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import java.io.File

fun openFileFromMessage(msg: String?, window: CockpitChatWindow, project: Project) {
    val file = msg?.let { window.gson.fromJson(it, SkipToFile::class.java) }
    file?.let {
        val path = it.path
        // Refreshing first lets a file written after the last scan be found; a null result skips
        // opening.
        val virtualFile = LocalFileSystem.getInstance().refreshAndFindFileByIoFile(File(path))
        virtualFile?.let { vf ->
            // Open the file in the editor later on the UI thread
            invokeLater {
                val fileEditorManager = FileEditorManager.getInstance(project)
                fileEditorManager.openFile(vf, true)
            }
        }
    }
}
