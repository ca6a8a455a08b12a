package com.gitlab.norvanor.edit

import com.gitlab.norvanor.chat.ChatHandler
import com.gitlab.norvanor.common.Message
import com.gitlab.norvanor.common.Range
import com.gitlab.norvanor.common.Role
import com.gitlab.norvanor.common.getMessage
import com.gitlab.norvanor.config.CockpitConfiguration
import com.gitlab.norvanor.psi.CallReference
import com.gitlab.norvanor.psi.PsiUtils
import com.gitlab.norvanor.services.GenerationCallbacks
import com.gitlab.norvanor.services.context.getLanguageFromPath
import com.gitlab.norvanor.utils.ChatParameters
import com.intellij.codeInsight.hint.HintManager
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.EditorCustomElementRenderer
import com.intellij.openapi.editor.Inlay
import com.intellij.openapi.editor.InlayProperties
import com.intellij.openapi.editor.colors.EditorFontType
import com.intellij.openapi.editor.markup.TextAttributes
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiDocumentManager
import com.intellij.ui.JBColor
import java.awt.Graphics
import java.awt.Rectangle

/**
 * Streams a model's reply into editor as a diff. The lines it replaces are taken out of the
 * document and shown as a removed block, and the reply is written in line by line as it arrives;
 * then the user accepts it (the removed block goes) or rejects it (the old lines come back).
 *
 * The prompt is about the lines startLine..endLine (offsets range_start..range_end) of fileContent,
 * the text of filePath in sourceEditor. Writing starts at line targetStartLine of editor (0 for a
 * new file), or at startLine when it is null. The handlers run on the UI thread: initHandler and
 * beginHandler when the stream starts, writeCommandHandler after each written line and
 * afterWriteHandler once the reply is complete.
 */
class EditStreamHandler(
    private val initHandler: () -> Unit,
    private val beginHandler: () -> Unit,
    val project: Project,
    val editor: Editor,
    private val startLine: Int,
    private val endLine: Int,
    private val writeCommandHandler: () -> Unit,
    private val afterWriteHandler: () -> Unit,
    private val filePath: String,
    private val fileContent: String,
    private val range_start: Int,
    private val range_end: Int,
    private val sourceEditor: Editor,
    private val targetStartLine: Int?,
) {
    /**
     * True while the reply streams in.
     */
    @Volatile
    var busy = false
        private set
    private var cancelRequest: () -> Unit = {}
    private var written = 0
    private var writtenStart = 0
    private var writtenEnd = 0
    private var oldText = ""
    private var removed: Inlay<*>? = null

    /**
     * replace: the reply takes the place of the prompt's lines; otherwise it is only inserted.
     * hasTerminal: the request is framed by EditorInlinePrompter, whose reply ends at the closing
     * code tag; otherwise the prompt goes alone and the whole reply is code.
     * withTargetPath: the model is told the path of the file written to.
     */
    fun streamDiffLinesToEditor(prompt: String, replace: Boolean = true, hasTerminal: Boolean = true, withTargetPath: Boolean = false) =
        stream(prompt, replace, hasTerminal, withTargetPath) {}

    /**
     * As streamDiffLinesToEditor, with the definitions the prompt's code refers to added to the
     * prompt; callback gets those references once the reply is written.
     */
    fun streamDiffLinesToEditorWithFileRef(prompt: String, replace: Boolean, hasTerminal: Boolean = true, callback: (List<CallReference>) -> Unit) {
        val language = getLanguageFromPath(filePath)
        val range = Range(range_start, range_end)
        val psiFile = PsiDocumentManager.getInstance(project).getPsiFile(sourceEditor.document)
        val refs = psiFile?.let { PsiUtils.getExtractedReferencesInRange(it, range, language) } ?: emptyList()
        val definitions = psiFile?.let { PsiUtils.getExtractedTextStr(it, range, language) } ?: ""
        stream(if (definitions.isBlank()) prompt else "$prompt\n\n$definitions", replace, hasTerminal, !replace) { callback(refs) }
    }

    private fun stream(prompt: String, replace: Boolean, hasTerminal: Boolean, withTargetPath: Boolean, done: () -> Unit) {
        busy = true
        written = 0
        val model = CockpitConfiguration.getInstance().defaultModel
        val messages = try {
            if (!hasTerminal) listOf(Message(Role.user, prompt)) else EditorInlinePrompter.generateEditionChatMessages(
                prompt,
                fileContent.substring(0, range_start),
                fileContent.substring(range_start, range_end),
                fileContent.substring(range_end),
                filePath,
                fileContent.substring(range_start, range_end).takeWhile { it == ' ' || it == '\t' },
                model,
                emptyList(),
                if (withTargetPath) editor.virtualFile?.path else null
            )
        } catch (e: Exception) {
            return fail(e)
        }
        onEdt {
            initHandler()
            beginHandler()
            val document = editor.document
            val line = (targetStartLine ?: startLine).coerceIn(0, maxOf(document.lineCount - 1, 0))
            writtenStart = document.getLineStartOffset(line)
            writtenEnd = writtenStart
            if (replace && document.lineCount > 0) {
                val last = minOf(line + endLine - startLine, document.lineCount - 1)
                val end = if (last + 1 < document.lineCount) document.getLineStartOffset(last + 1) else document.textLength
                oldText = document.text.substring(writtenStart, end)
                document.replaceString(writtenStart, end, "")
                removed = editor.inlayModel.addBlockElement(writtenStart, InlayProperties().showAbove(true).relatesToPrecedingText(true), RemovedLines(editor, oldText))
            }
        }
        val params = ChatParameters(model = model.substringAfter("/"), messages = messages, modelWithModelType = model)
        cancelRequest = ChatHandler.getLLMClient(model.substringBefore("/")).chat(params, object : GenerationCallbacks {
            override fun onChange(text: String, reasonText: String?) = write(codeLines(text, hasTerminal).dropLast(1))

            override fun onComplete(text: String?, reasonText: String?) {
                write(codeLines(text ?: "", hasTerminal && OPEN in (text ?: "")).dropLastWhile { it.isBlank() })
                onEdt {
                    if (busy) {
                        busy = false
                        afterWriteHandler()
                        done()
                    }
                }
            }

            override fun onError(error: Throwable) = fail(error)

            override fun onSensitive() = fail(Exception(getMessage("sensitive_response")))
        })
    }

    /**
     * Writes the lines not yet written, each in its own write command.
     */
    private fun write(lines: List<String>) {
        lines.drop(written).forEach { line ->
            onEdt {
                if (busy) {
                    editor.document.insertString(writtenEnd, line + "\n")
                    writtenEnd += line.length + 1
                    writeCommandHandler()
                }
            }
        }
        written = maxOf(written, lines.size)
    }

    private fun fail(error: Throwable) {
        ApplicationManager.getApplication().invokeLater {
            if (busy) reject()
            HintManager.getInstance().showInformationHint(sourceEditor, error.message ?: error.toString())
        }
    }

    /**
     * Keeps what was written (stopping the stream if it still runs).
     */
    fun accept() = finish { }

    /**
     * Takes the written lines out and puts the old ones back.
     */
    fun reject() = finish { editor.document.replaceString(writtenStart, writtenEnd, oldText) }

    private fun finish(change: () -> Unit) {
        busy = false
        cancelRequest()
        WriteCommandAction.runWriteCommandAction(project) { change() }
        removed?.dispose()
        removed = null
        oldText = ""
        writtenEnd = writtenStart
        LensesService.getInstance(project).clearLenses(editor)
        // The lines moved while the edit was busy: the quick command buttons are made again.
        project.service<InlineButtonService>().addEditorToFlow(editor)
    }

    /**
     * Runs a clicked lens's command: accept, reject, or cancel (which rejects).
     */
    fun onLens(command: String) = if (command == LensesService.ACCEPT) accept() else reject()

    private fun onEdt(block: () -> Unit) = ApplicationManager.getApplication().invokeLater {
        WriteCommandAction.runWriteCommandAction(project, block)
    }

    /**
     * The removed lines, drawn in red where they stood.
     */
    class RemovedLines(val editor: Editor, val text: String) : EditorCustomElementRenderer {
        override fun calcWidthInPixels(inlay: Inlay<*>) =
            text.lines().maxOf { editor.contentComponent.getFontMetrics(editor.colorsScheme.getFont(EditorFontType.PLAIN)).stringWidth(it) }

        override fun calcHeightInPixels(inlay: Inlay<*>) = editor.lineHeight * text.removeSuffix("\n").lines().size

        override fun paint(inlay: Inlay<*>, g: Graphics, targetRegion: Rectangle, textAttributes: TextAttributes) {
            g.color = JBColor(0xC75450, 0xE06C75)
            g.font = editor.colorsScheme.getFont(EditorFontType.PLAIN)
            text.removeSuffix("\n").lines().forEachIndexed { i, line ->
                g.drawString(line, targetRegion.x, targetRegion.y + editor.ascent + i * editor.lineHeight)
            }
        }
    }

    companion object {
        private const val OPEN = "<CODE5711>"
        private const val CLOSE = "</CODE5711>"

        /**
         * The code lines of a reply so far: with a terminal, what stands between the code tags
         * (nothing before the opening tag has come; a complete reply without them is all code);
         * markdown fence lines are dropped.
         */
        fun codeLines(reply: String, hasTerminal: Boolean): List<String> {
            val code = if (hasTerminal) reply.substringAfter(OPEN, "").substringBefore(CLOSE).removePrefix("\n") else reply
            return code.lines().filterNot { it.trimStart().startsWith("```") }
        }
    }
}
