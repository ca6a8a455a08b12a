/*
 * Tracks the active editor and reports it to the webview. On selection changes, the selected
 * document is added to the shared history. On selection or open, the active file's text, absolute
 * path and project-relative path are sent, or an empty event when no text file is active. Opening
 * a file also adds inline code-block buttons once indexing is ready, and closing it unregisters
 * the editor listeners.
 */
package com.gitlab.norvanor.listener

import com.gitlab.norvanor.common.TextDocumentVisibleChangedEvent
import com.gitlab.norvanor.edit.InlineButtonService
import com.gitlab.norvanor.history
import com.gitlab.norvanor.services.context.DocumentHistory
import com.gitlab.norvanor.utils.sendToWebview
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.ReadAction
import com.intellij.openapi.application.invokeLater
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.FileEditorManagerEvent
import com.intellij.openapi.fileEditor.FileEditorManagerListener
import com.intellij.openapi.fileEditor.TextEditor
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.io.FileTooBigException
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileUtil
import com.intellij.util.concurrency.AppExecutorUtil

@Service(Service.Level.PROJECT)
class MyEditorListener(val project: Project) : FileEditorManagerListener {


    override fun selectionChanged(event: FileEditorManagerEvent) {
        val selectedFile = event.newFile
        if (selectedFile != null) {
            // The document is read from the selected text editor rather than from newFile, so a
            // selection without a text editor adds nothing to history.
            val currentDocument = event.manager.project.let {
                FileEditorManager.getInstance(it).selectedTextEditor
            }?.document
            currentDocument?.let { history.addItem(it) }
        }
        // This runs even when newFile is null, so closing the last tab sends the empty event.
        setCurrentSelectedFile(event.manager.project)
    }

    override fun fileOpened(source: FileEditorManager, file: VirtualFile) {
        setCurrentSelectedFile(source.project)
        val project = source.project
        val textEditor = source.getEditors(file).filterIsInstance<TextEditor>().firstOrNull()

        textEditor?.editor?.let { editor ->
            //add all line and method marker inline button
            ReadAction.nonBlocking<Unit> {
                val psiFile = VirtualFileUtil.findPsiFile(file, project)
                if (psiFile == null) {
                    return@nonBlocking
                }
                ApplicationManager.getApplication().invokeLater {
                    val inlineButtonService = project.service<InlineButtonService>()
                    inlineButtonService.registerListeners(editor)
                    // Listeners are registered first, and buttons are generated in a later UI
                    // event after registration has finished.
                    invokeLater {
                        inlineButtonService.generateAllCodeBlockCallButton(psiFile, editor)
                    }
                }
            }
                .inSmartMode(project)
                .submit(AppExecutorUtil.getAppExecutorService())
        }
    }

    override fun fileClosed(source: FileEditorManager, file: VirtualFile) {
        source.getEditors(file).filterIsInstance<TextEditor>().firstOrNull()?.editor?.let { editor ->
            if (editor.virtualFile == file) {
                editor.project?.let { project ->
                    VirtualFileUtil.findPsiFile(file, project)?.let {
                        val inlineButtonService = project.service<InlineButtonService>()
                        inlineButtonService.unregisterListeners(editor)
                    }
                }
            }
        }
    }
}

fun getHistory(): DocumentHistory {
    return history
}

fun setCurrentSelectedFile(project: Project) {
    val fileManager = FileEditorManager.getInstance(project)
    val currEditor: FileEditor? = fileManager.selectedEditor
    val activeFile: VirtualFile? = currEditor?.file

    // Binary files are never read and, like having no active file, produce the empty event.
    if (activeFile != null && !activeFile.fileType.isBinary) {
        try {
            // The whole file is decoded with the platform default charset before the size check. A
            // text of 1,048,576 characters or more sends no event at all.
            val fileText = String(activeFile.contentsToByteArray())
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
    // Base path /work/app and file /work/app/src/A.kt give src/A.kt. A file outside the base path
    // keeps its full absolute path.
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
