package com.gitlab.norvanor.edit.action

import com.gitlab.norvanor.common.Range
import com.gitlab.norvanor.edit.EditInlineStreamService
import com.gitlab.norvanor.edit.EditStreamHandler
import com.gitlab.norvanor.edit.LensesService
import com.gitlab.norvanor.edit.common.ProtocolCodeLens
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import java.util.UUID

/**
 * A stream handler for the lines startLine..endLine of editor (by default the selected lines),
 * written into newEditor or editor, with start and end lenses; it is registered for that editor.
 */
fun generateDiffStreamHandler(
  editor: Editor,
  project: Project,
  newEditor: Editor? = null,
  targetStartLine: Int? = null,
  startLine: Int = editor.document.getLineNumber(editor.selectionModel.selectionStart),
  endLine: Int = editor.document.getLineNumber(editor.selectionModel.selectionEnd),
): EditStreamHandler {
  val taskId = UUID.randomUUID().toString()
  val lensesService = LensesService.getInstance(project)

  val expandedStartOffset = editor.document.getLineStartOffset(startLine)
  val expandedEndOffset = editor.document.getLineEndOffset(endLine)

  // With no separate target, lenses and edits go to the source editor.
  val targetEditor = newEditor ?: editor
  // The lenses sit over the edited lines, or at the top of a target that starts at line 0.
  fun showLenses(lenses: (Range, String) -> List<ProtocolCodeLens>) {
    val range = if (targetStartLine == 0) Range(0, 0) else Range(expandedStartOffset, expandedEndOffset)
    val file = FileDocumentManager.getInstance().getFile(targetEditor.document) ?: return
    lensesService.updateLenses(targetEditor, file.url, file, lenses(range, taskId))
  }
  val handler = EditStreamHandler(
    initHandler = {
      lensesService.clearLenses(targetEditor)
    },
    beginHandler = { showLenses(lensesService::generateInlineEditStartLense) },
    project = project,
    editor = targetEditor,
    startLine = startLine,
    endLine = endLine,
    writeCommandHandler = {

    },
    afterWriteHandler = { showLenses(lensesService::generateInlineEditEndLense) },
    filePath = editor.virtualFile.path,
    fileContent = editor.document.text,
    expandedStartOffset,
    expandedEndOffset,
    sourceEditor = editor,
    targetStartLine = targetStartLine,
  )
  // Only handlers built here are registered with EditInlineStreamService; the virtual-file
  // variant is not.
  project.service<EditInlineStreamService>().register(
    handler,
    targetEditor,
  )
  return handler
}
