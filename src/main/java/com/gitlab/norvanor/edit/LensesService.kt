package com.gitlab.norvanor.edit

import com.gitlab.norvanor.common.Range
import com.gitlab.norvanor.common.getMessage
import com.gitlab.norvanor.edit.common.ProtocolCodeLens
import com.gitlab.norvanor.edit.widget.LensWidgetGroup
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.InlayProperties
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import java.util.concurrent.ConcurrentHashMap

/**
 * Keeps the lenses of the inline edits, one group per file url. Call it on the UI thread.
 */
@Service(Service.Level.PROJECT)
class LensesService : LensListener {
    private val groups = ConcurrentHashMap<String, LensWidgetGroup>()

    fun clearLenses(editor: Editor) {
        val url = FileDocumentManager.getInstance().getFile(editor.document)?.url ?: return
        groups.remove(url)?.let { onLensesUpdate(it, emptyList()) }
    }

    /**
     * Replaces the lenses shown for the file at fileUrl, which editor shows, with lenses.
     */
    fun updateLenses(editor: Editor, fileUrl: String, file: VirtualFile, lenses: List<ProtocolCodeLens>) {
        groups.remove(fileUrl)?.let { onLensesUpdate(it, emptyList()) }
        val group = LensWidgetGroup(editor, lenses)
        groups[fileUrl] = group
        onLensesUpdate(group, lenses)
    }

    /**
     * Shows the group above the line where its first lens's range starts; no lenses take it away.
     */
    override fun onLensesUpdate(lensWidgetGroup: LensWidgetGroup?, codeLenses: List<ProtocolCodeLens>) {
        val group = lensWidgetGroup ?: return
        group.inlay?.dispose()
        val lens = codeLenses.firstOrNull() ?: return
        val document = group.editor.document
        val offset = document.getLineStartOffset(document.getLineNumber(lens.range.start))
        group.inlay = group.editor.inlayModel.addBlockElement(
            offset, InlayProperties().showAbove(true).relatesToPrecedingText(true), group
        )
    }

    /**
     * Shown while the reply streams in: a title and a way to stop.
     */
    fun generateInlineEditStartLense(range: Range, taskId: String): List<ProtocolCodeLens> = listOf(
        ProtocolCodeLens(range, getMessage("inline.edit.generating"), CANCEL, taskId)
    )

    /**
     * Shown once the reply is written: keep it or go back to the old code.
     */
    fun generateInlineEditEndLense(range: Range, taskId: String): List<ProtocolCodeLens> = listOf(
        ProtocolCodeLens(range, getMessage("inline.edit.accept"), ACCEPT, taskId),
        ProtocolCodeLens(range, getMessage("inline.edit.reject"), REJECT, taskId)
    )

    companion object {
        const val ACCEPT = "accept"
        const val REJECT = "reject"
        const val CANCEL = "cancel"

        fun getInstance(project: Project): LensesService = project.service()
    }
}
