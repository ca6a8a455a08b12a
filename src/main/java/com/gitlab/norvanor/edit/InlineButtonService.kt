/*
 * Draws a block inlay with a quick-command icon above every class and function in an editor's PSI
 * file, and handles mouse clicks and hovers on those inlays and on lens inlays. Editors enter a
 * shared flow through addEditorToFlow. After 500 ms with no new emission, the collector rebuilds
 * that editor's buttons on the EDT. registerListeners attaches one document listener and one mouse
 * listener per editor and remembers the pair, so unregisterListeners can detach exactly those
 * instances. Each rebuild disposes the old buttons before adding new ones.
 */
package com.gitlab.norvanor.edit

import com.gitlab.norvanor.common.Range
import com.gitlab.norvanor.config.CockpitConfiguration
import com.gitlab.norvanor.edit.widget.LensWidgetGroup
import com.gitlab.norvanor.listener.QuickEditButtonDocumentListener
import com.intellij.openapi.application.EDT
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.Inlay
import com.intellij.openapi.editor.InlayProperties
import com.intellij.openapi.editor.VisualPosition
import com.intellij.openapi.editor.event.EditorMouseEvent
import com.intellij.openapi.editor.event.EditorMouseListener
import com.intellij.openapi.editor.event.EditorMouseMotionListener
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiClass
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiMethod
import com.intellij.psi.util.PsiTreeUtil
import java.awt.Point
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.jetbrains.kotlin.psi.KtClass
import org.jetbrains.kotlin.psi.KtNamedFunction

/**
 * Puts a quick command button above each method and class of an editor's file, and keeps the
 * buttons in step with the text: after edits have paused, they are made again.
 */
@Service(Service.Level.PROJECT)
class InlineButtonService(private val project: Project, scope: CoroutineScope) {
    /**
     * Holds the listener pair attached to each editor, so that the same instances can be removed
     * later.
     */
    private val listeners = ConcurrentHashMap<Editor, Pair<QuickEditButtonDocumentListener, MouseListener>>()
    /**
     * Because addEditorToFlow uses tryEmit, an emission is dropped and tryEmit returns false once
     * 64 editors are already buffered and not yet collected.
     */
    private val editorFlow = MutableSharedFlow<Editor>(extraBufferCapacity = 64)

    init {
        scope.launch {
            // The debounce covers all editors together: if editor A is emitted and then editor B
            // within 500 ms, only B is collected and rebuilt.
            editorFlow.debounce(500).collect { editor ->
                withContext(Dispatchers.EDT) {
                    // Not while an inline edit writes into the editor.
                    if (project.service<EditInlineStreamService>().isOnBusy(editor)) return@withContext
                    // If the document has no PSI file, the existing buttons are left as they are.
                    PsiDocumentManager.getInstance(project).getPsiFile(editor.document)?.let {
                        generateAllCodeBlockCallButton(it, editor)
                    }
                }
            }
        }
    }

    fun registerListeners(editor: Editor) {
        // Removing first means that registering the same editor twice never stacks two sets of
        // listeners.
        unregisterListeners(editor)
        val documentListener = QuickEditButtonDocumentListener(FileEditorManager.getInstance(project), editor)
        val mouseListener = MouseListener()
        editor.document.addDocumentListener(documentListener)
        editor.addEditorMouseListener(mouseListener)
        editor.addEditorMouseMotionListener(mouseListener)
        listeners[editor] = documentListener to mouseListener
    }

    fun unregisterListeners(editor: Editor) {
        // An editor that was never registered returns here without changes.
        val (documentListener, mouseListener) = listeners.remove(editor) ?: return
        editor.document.removeDocumentListener(documentListener)
        editor.removeEditorMouseListener(mouseListener)
        editor.removeEditorMouseMotionListener(mouseListener)
    }

    /**
     * Makes the editor's buttons again once its edits pause.
     */
    fun addEditorToFlow(editor: Editor) {
        editorFlow.tryEmit(editor)
    }

    fun generateAllCodeBlockCallButton(psiFile: PsiFile, editor: Editor) {
        cleanAllCodeBlockCallButton(editor)
        // Cleaning runs before the setting check, so turning the setting off removes the buttons
        // on the next rebuild.
        if (!CockpitConfiguration.getInstance().state.inlineButtonEnable) return
        val file = psiFile.virtualFile ?: return
        val document = editor.document
        val text = document.text
        // For example, basePath "/home/p" and file "/home/p/src/A.kt" give "src/A.kt". A file
        // outside the project, or a null basePath, keeps the full path.
        val relativePath = project.basePath?.let { file.path.removePrefix("$it/") } ?: file.path
        // distinctBy keeps the first block found for each start line, and BLOCK_TYPES lists
        // classes before functions. So in a one-line "class A { fun f() {} }", the class wins and
        // gets the only button.
        BLOCK_TYPES.flatMap { PsiTreeUtil.findChildrenOfType(psiFile, it) }
            .map { it.textRange }
            .distinctBy { document.getLineNumber(it.startOffset) }
            .forEach { block ->
                val startLine = document.getLineNumber(block.startOffset)
                val endLine = document.getLineNumber(block.endOffset)
                // The button's range is widened to whole lines, from the start of the first line
                // to the end of the last.
                val start = document.getLineStartOffset(startLine)
                val end = document.getLineEndOffset(endLine)
                // Counts only the spaces and tabs before the block on its line. For example, "
                // fun f()" gives 4, which becomes the visual column used for the icon's x
                // position.
                val indent = text.substring(start, block.startOffset).takeWhile { it == ' ' || it == '\t' }.length
                val renderer = CockpitInlineQuickCommandRender(
                    file.path, text, Range(start, end), project, editor,
                    editor.visualPositionToXY(VisualPosition(startLine, indent)).x,
                    startLine, endLine, document.getText(TextRange(start, end)), relativePath, file
                )
                // Anchored at the line start and drawn above it, so the button sits over the
                // block's first line.
                editor.inlayModel.addBlockElement(start, InlayProperties().showAbove(true), renderer)
            }
    }

    fun cleanAllCodeBlockCallButton(editor: Editor) {
        // Only inlays drawn by CockpitInlineQuickCommandRender are disposed, so lens inlays stay
        // in place.
        editor.inlayModel.getBlockElementsInRange(0, editor.document.textLength)
            .filter { it.renderer is CockpitInlineQuickCommandRender }
            .forEach { it.dispose() }
    }

    /**
     * Clicks on a button open its command popup and clicks on a lens run its command; a button
     * turns blue while the mouse is over its icon.
     */
    private inner class MouseListener : EditorMouseListener, EditorMouseMotionListener {
        /**
         * At most one button is marked hovered at a time.
         */
        private var hovered: Inlay<*>? = null

        override fun mouseClicked(event: EditorMouseEvent) {
            val inlay = event.inlay ?: return
            val bounds = inlay.bounds ?: return
            // Converts the mouse position into coordinates relative to the inlay's top-left
            // corner, which is the form isIconSelected and lensAt expect.
            val point = Point(event.mouseEvent.x - bounds.x, event.mouseEvent.y - bounds.y)
            // Clicks on other inlays, or on a button outside its icon, do nothing.
            when (val renderer = inlay.renderer) {
                is CockpitInlineQuickCommandRender -> if (renderer.isIconSelected(point)) renderer.onIconClicked(bounds)
                is LensWidgetGroup -> renderer.lensAt(point.x)?.let {
                    project.service<EditInlineStreamService>().onLens(event.editor, it)
                }
            }
        }

        override fun mouseMoved(event: EditorMouseEvent) {
            val inlay = event.inlay
            val renderer = inlay?.renderer as? CockpitInlineQuickCommandRender
            val bounds = inlay?.bounds
            val over = renderer != null && bounds != null &&
                renderer.isIconSelected(Point(event.mouseEvent.x - bounds.x, event.mouseEvent.y - bounds.y))
            // Clears the previous hover when the pointer left its icon or moved to another inlay.
            // It repaints only when unhovered() returns true.
            hovered?.takeIf { it !== inlay || !over }?.let {
                if ((it.renderer as CockpitInlineQuickCommandRender).unhovered()) it.repaint()
                hovered = null
            }
            if (over) {
                // over being true implies that renderer and inlay are non-null.
                if (renderer!!.hovered()) inlay!!.repaint()
                hovered = inlay
            }
        }
    }

    companion object {
        /**
         * This order decides which block keeps the button when a class and a function start on the
         * same line.
         */
        private val BLOCK_TYPES = listOf(PsiClass::class.java, PsiMethod::class.java, KtClass::class.java, KtNamedFunction::class.java)
    }
}
