package com.gitlab.norvanor.edit

import com.gitlab.norvanor.edit.action.generateDiffStreamHandler
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.popup.JBPopupFactory
import java.awt.event.KeyAdapter
import java.awt.event.KeyEvent

/**
 * Shows, at the editor's caret, a box titled header where the user types an instruction for the
 * selected lines. Enter sends it (Shift+Enter starts a new line) and the reply streams into the
 * editor in place of the selection.
 */
class InlineEditPanel(private val project: Project, private val editor: Editor, header: String) {
    private val input = InstructionsInputTextArea()
    private val popup = JBPopupFactory.getInstance().createComponentPopupBuilder(input, input)
        .setTitle(header)
        .setOkHandler { submit(input.text) }
        .createPopup()

    init {
        input.addKeyListener(object : KeyAdapter() {
            override fun keyPressed(e: KeyEvent) {
                if (e.keyCode == KeyEvent.VK_ENTER && !e.isShiftDown) {
                    e.consume()
                    popup.closeOk(e)
                }
            }
        })
        popup.showInBestPositionFor(editor)
    }

    private fun submit(instruction: String) {
        if (instruction.isBlank()) return
        val handler = generateDiffStreamHandler(editor, project)
        handler.streamDiffLinesToEditor(instruction)
    }
}
