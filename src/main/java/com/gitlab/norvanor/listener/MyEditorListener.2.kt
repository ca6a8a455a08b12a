package com.gitlab.norvanor.listener

import com.gitlab.norvanor.common.TextDocumentVisibleChangedEvent
import com.gitlab.norvanor.services.context.DocumentHistory
import com.gitlab.norvanor.utils.sendToWebview
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.io.FileTooBigException
import com.intellij.openapi.vfs.VirtualFile

/**
 * One history instance for the whole process, shared by every open project.
 */
private val history = DocumentHistory()

fun getHistory(): DocumentHistory {
    return history
}

fun setCurrentSelectedFile(project: Project) {
    val fileManager = FileEditorManager.getInstance(project)
    val currEditor: FileEditor? = fileManager.selectedEditor
    val activeFile: VirtualFile? = currEditor?.file

    // With no selected editor, or a binary file, an event with empty fields is sent instead.
    if (activeFile != null && !activeFile.fileType.isBinary) {
        try {
            // Kotlin's String(ByteArray) decodes as UTF-8, whatever the file's own encoding is.
            val fileText = String(activeFile.contentsToByteArray())
            // The limit counts characters, not bytes. A larger file sends nothing at all, not even
            // the empty event.
            if (fileText.length < 1024 * 1024) {
                sendMessageFromCurrentEditor(fileText, activeFile, project)
            }
        }catch (e: FileTooBigException){
            e.printStackTrace()
        }catch (e: Throwable){
            e.printStackTrace()
        }
    } else {
        val currentVisibleEvent = TextDocumentVisibleChangedEvent(
            command = "textDocumentVisibleChanged",
            document = "",
            document_content = "",
            document_relative_path = "",
        )
        sendToWebview(currentVisibleEvent, project)
    }
}

private fun sendMessageFromCurrentEditor(text: String, activeFile: VirtualFile, project: Project) {
    // removePrefix leaves paths outside the project unchanged, so those arrive as absolute paths.
    val relativePath = if (project.basePath != null) activeFile.path.removePrefix(project.basePath!! + "/") else "Unknown Relative Path"
    val activeFilePath = activeFile.path

    val currentVisibleEvent = TextDocumentVisibleChangedEvent(
        command = "textDocumentVisibleChanged",
        document = activeFilePath,
        document_content = text,
        document_relative_path = relativePath,
    )
    sendToWebview(currentVisibleEvent, project)
}
