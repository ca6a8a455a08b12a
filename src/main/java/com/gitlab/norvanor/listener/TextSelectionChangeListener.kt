/*
 * Sends each selection change in a file under the project directory to the chat tool window's web
 * view as an editorSelectionChanged event with the text, line range and absolute and relative
 * paths.
 */
package com.gitlab.norvanor.listener

import com.gitlab.norvanor.common.EditorSelectionChangedEvent
import com.gitlab.norvanor.toolWindow.getCockpitChatWindow
import com.gitlab.norvanor.utils.sendToWebview
import com.intellij.openapi.editor.event.SelectionEvent
import com.intellij.openapi.editor.event.SelectionListener
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project

class TextSelectionChangeListener(private val project: Project) : SelectionListener {
    override fun selectionChanged(event: SelectionEvent) {
        val editor = event.editor
        val document = editor.document
        val selectionStart = event.newRange.startOffset
        val selectionEnd = event.newRange.endOffset
        val selectedText = document.getText(event.newRange)

        // Selections of 1024 * 1024 characters or more are dropped without being sent.
        if (selectedText.length >= 1024 * 1024) {
            return
        }

        // Lines come from offsets, so a selection ending at the start of a line reports that line
        // as endLine.
        val startLine = document.getLineNumber(selectionStart)
        val endLine = document.getLineNumber(selectionEnd)
        val file = FileDocumentManager.getInstance().getFile(document) ?: return
        val activeFilePath = file.path ?: "Unknown Path"
        val relativePath =
            if (project.basePath != null) file.path.removePrefix(project.basePath!! + "/") else "Unknown Relative Path"

        // Files outside the project base path are skipped; with no base path, only paths starting
        // with a slash pass.
        if (!activeFilePath.startsWith((project.basePath ?: "") + "/")) {
            return
        }

        val selectionChangedEvent = EditorSelectionChangedEvent(
            command = "editorSelectionChanged",
            startLine = startLine,
            endLine = endLine,
            filePath = activeFilePath,
            content = selectedText,
            relativePath = relativePath
        )

        val chatWindow = getCockpitChatWindow(project)
        chatWindow?.webView?.let { webView ->
            sendToWebview(selectionChangedEvent, webView)
        }
    }
}
