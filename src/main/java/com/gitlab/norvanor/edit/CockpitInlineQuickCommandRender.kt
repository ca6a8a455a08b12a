/*
 * Shows an icon inlay next to a block of lines and, when the icon is clicked, offers a popup of
 * quick commands that act on those lines. Mouse code outside this class is expected to call
 * hovered, unhovered, isIconSelected and onIconClicked, while calcWidthInPixels and paint read the
 * icon currently chosen. Picking a command does one of two things: it registers an
 * EditStreamHandler with the project's EditInlineStreamService and streams a formatted prompt into
 * an editor, or it submits a prompt to the chat conversation. Every lens this instance creates
 * carries one taskId.
 */
package com.gitlab.norvanor.edit

import ai.grazie.utils.mpp.UUID
import com.gitlab.norvanor.chat.ChatHandler
import com.gitlab.norvanor.chat.initialJettyCli
import com.gitlab.norvanor.chat.isJettyInstalledFinished
import com.gitlab.norvanor.common.ChatPayload
import com.gitlab.norvanor.common.MessageTip
import com.gitlab.norvanor.common.Range
import com.gitlab.norvanor.common.getMessage
import com.gitlab.norvanor.common.getPrompt
import com.gitlab.norvanor.services.CockpitChatWindow
import com.gitlab.norvanor.services.CoderiderTrackClient
import com.gitlab.norvanor.toolWindow.getCockpitChatWindow
import com.gitlab.norvanor.utils.getThemeName
import com.gitlab.norvanor.utils.sendToWebview
import com.intellij.codeInsight.hint.HintManager
import com.intellij.diff.DiffContentFactory
import com.intellij.diff.DiffManager
import com.intellij.diff.requests.SimpleDiffRequest
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.EditorCustomElementRenderer
import com.intellij.openapi.editor.Inlay
import com.intellij.openapi.editor.markup.TextAttributes
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.OpenFileDescriptor
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.ui.popup.JBPopup
import com.intellij.openapi.ui.popup.PopupChooserBuilder
import com.intellij.openapi.util.IconLoader
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.psi.PsiManager
import com.intellij.ui.awt.RelativePoint
import java.awt.Component
import java.awt.Graphics
import java.awt.Point
import java.awt.Rectangle
import javax.swing.BorderFactory
import javax.swing.DefaultListCellRenderer
import javax.swing.Icon
import javax.swing.JLabel
import javax.swing.JList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * path and originFile are passed on to each handler as filePath and fileContent, filePath is
 * inserted into prompts, and range is copied into lens ranges.
 */
class CockpitInlineQuickCommandRender(
    var path: String,
    var originFile: String,
    var range: Range,
    var project: Project,
    var editor: Editor,
    var leftMarginX: Int,
    var startLine: Int,
    var endLine: Int,
    var selectedText: String,
    var filePath: String,
    var virtualFile: VirtualFile
) : EditorCustomElementRenderer {

    /**
     * Each renderer gets its own scope on the IO dispatcher, and chat submission is launched on it
     * so that network work does not run on the UI thread.
     */
    private val ioCoroutineScope = CoroutineScope(Dispatchers.IO)
    /**
     * Generated once per instance, so the start and end lenses of every command from this renderer
     * share the same id.
     */
    private val taskId: String = UUID.random().toString()

    /**
     * Fire-and-forget: the returned Job is discarded, so callers cannot wait for or cancel the
     * block.
     */
    fun launchInIOScope(block: suspend CoroutineScope.() -> Unit) {
        ioCoroutineScope.launch(block = block)
    }
    private val grayIcon = IconLoader.getIcon("/icons/common/coderider-gray.svg", this::class.java)
    private val blueIcon = IconLoader.getIcon("/icons/common/coderider-blue.svg", this::class.java)

    /**
     * Starts gray. hovered and unhovered swap it, and both the width and paint methods read
     * whichever icon is current.
     */
    private var icon: Icon = grayIcon

    /**
     * psiFile is null when the file has no PSI, and language then falls back to "txt". That
     * language string goes into the test and comment prompts.
     */
    val psiFile = PsiManager.getInstance(project).findFile(virtualFile)
    val language = psiFile?.language?.displayName ?: "txt" // 默认语言为 "txt"

    /**
     * The leftMarginX pixels are reserved to the left of the icon inside the inlay.
     */
    override fun calcWidthInPixels(inlay: Inlay<*>): Int {
        // 返回布局宽度
        return icon.iconWidth + leftMarginX
    }
    /**
     * Returns true only when the icon actually changed, so a caller can repaint only on a real
     * transition. Repeated hover events return false.
     */
    fun hovered(): Boolean {
        if (icon != blueIcon) {
            icon = blueIcon
            return true
        }
        return false
    }

    /**
     * Mirrors hovered: it returns true only on the blue-to-gray transition.
     */
    fun unhovered(): Boolean {
        if (icon != grayIcon) {
            icon = grayIcon
            return true
        }
        return false
    }

    override fun paint(inlay: Inlay<*>, g: Graphics, targetRegion: Rectangle, textAttributes: TextAttributes) {
        // 渲染图标
        val x = targetRegion.x + leftMarginX // 左边距
        // Centres the icon vertically. For a 20 px region and a 16 px icon, y = top + (20 - 16) /
        // 2 = top + 2.
        val y = targetRegion.y + (targetRegion.height - icon.iconHeight) / 2 // 垂直居中
        icon.paintIcon(null, g, x, y) // 使用Swing绘制图标
    }
    /**
     * Resets the icon to gray and shows a hint instead of the popup when the stream service
     * reports this editor busy. Otherwise it selects the whole lines from startLine to endLine and
     * opens the command popup at bounds.location in the editor's content component.
     */
    fun onIconClicked(bounds: Rectangle) {
        unhovered()
        // This local project comes from the editor and can be null, unlike the constructor
        // property.
        val project = this.editor.project // 获取项目对象
        val relativePath = project?.basePath?.let { basePath ->
            this.virtualFile.path.removePrefix(basePath + "/") // 计算相对路径
        } ?: "Unknown Relative Path" // 如果项目为null，则默认路径

        // When the editor has no project, this returns, so no selection is made and no popup
        // appears.
        val editStreamService = project?.service<EditInlineStreamService>() ?: return
        if (editStreamService.isOnBusy(editor)) {
            HintManager.getInstance().showInformationHint(editor, getMessage("inline.edit.busy"))
            return
        }

        val startOffset: Int = editor.document.getLineStartOffset(
            minOf(this.startLine, editor.document.lineCount - 1).coerceAtLeast(0)
        )
        val endOffset: Int = editor.document.getLineEndOffset(
            minOf(this.endLine, editor.document.lineCount - 1).coerceAtLeast(0)
        )
        // The selection runs from the start of the first line to the end of the last one, not
        // including its trailing line break.
        editor.selectionModel.setSelection(startOffset, endOffset)

        // 创建弹出的下拉列表
        val options = listOf(
            getMessage("quick.command.edit"),
            getMessage("quick.command.test"),
            getMessage("quick.command.comments"),
            getMessage("quick.command.opt"),
            getMessage("quick.command.explain")
        )
        val optionList = JList(options.toTypedArray())
        // Icons are matched by comparing the rendered value with the same localized labels used to
        // build the list, so the five labels must be distinct for each row to get the right icon.
        optionList.cellRenderer = object : DefaultListCellRenderer() {
            override fun getListCellRendererComponent(
                list: JList<*>, value: Any?, index: Int,
                isSelected: Boolean, cellHasFocus: Boolean
            ): Component {
                val component =
                    super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus) as JLabel
                // 设置图标和文本
                val icon = when (value) {
                    // Icons are loaded from a folder named after the current theme, so each theme
                    // folder needs all five files.
                    getMessage("quick.command.edit") -> IconLoader.getIcon("/icons/${getThemeName()}/edit.svg", javaClass)  // 设置图标路径
                    getMessage("quick.command.test") -> IconLoader.getIcon("/icons/${getThemeName()}/debug.svg", javaClass)
                    getMessage("quick.command.comments") -> IconLoader.getIcon("/icons/${getThemeName()}/inlayRenameInComments.svg", javaClass)
                    getMessage("quick.command.opt") -> IconLoader.getIcon("/icons/${getThemeName()}/eye.svg", javaClass)
                    getMessage("quick.command.explain") -> IconLoader.getIcon("/icons/${getThemeName()}/book.svg", javaClass)
                    else -> IconLoader.getIcon("/icons/actions/default.svg", javaClass)
                }
                component.icon = icon
                component.iconTextGap = 5  // 设置图标与文本之间的间距
                // 添加左侧填充
                component.border = BorderFactory.createEmptyBorder(0, 5, 0, 0)
                return component
            }
        }

        // The chosen item is dispatched by string equality against the localized labels, in the
        // same way as the renderer.
        val popup: JBPopup = PopupChooserBuilder(optionList)
            .setItemChosenCallback { selectedOption ->
                when (selectedOption) {
                    getMessage("quick.command.edit") -> handleEditCode()
                    getMessage("quick.command.test") -> handleGenerateTests()
                    getMessage("quick.command.comments") -> handleGenerateComments()
                    getMessage("quick.command.opt") -> handleCodeOpt()
                    getMessage("quick.command.explain") -> handleExplainCode()
                    else -> println("未知选项: $selectedOption")
                }
            }
            .setTitle("CodeRider")
            .createPopup()

        // 相对于当前图标位置弹出
        val relativePoint = RelativePoint(this.editor.contentComponent, bounds.location)
        // bounds.location is read in the content component's coordinate space.
        popup.show(relativePoint)


    }

    /**
     * There is no upper bound, so any x at or to the right of leftMarginX counts as a hit.
     */
    fun isIconSelected(p: Point): Boolean {
        // 左边距右侧的任意位置都算作点中图标
        return p.x >= leftMarginX
    }

    /**
     * Only builds an InlineEditPanel for the project and editor with the localized header. Nothing
     * else happens here.
     */
    private fun handleEditCode() {
        val inlineEditPanel = InlineEditPanel(project, editor, getMessage("inline.edit.header"))
    }

    private fun handleGenerateTests() {
        // The callback receives newFile. If that file does not exist, a fresh editor gets a
        // start-at-line-0 handler. If it exists, a temporary file is opened and the new-file
        // handler later shows a diff against newFile. Either way the prompt is formatted with
        // filePath, language and selectedText, in that order.
        val testFileName = createTestFileNameSafe(project, virtualFile, filePath) { newFile ->
            if (!fileExists(newFile)) {
                // 创建PSI文件并打开
                val newEditor = createNewFileEditor(project, newFile) // 创建新文件的编辑器
                if (newEditor != null) {
                    // A lineStart of 0 collapses the start lens to the range 0..0, placing it at
                    // the top of the new file.
                    val editStreamHandler = generateDiffStreamHandler(newEditor, 0)
                    val editStreamService = project.service<EditInlineStreamService>()
                    editStreamService.register(editStreamHandler, newEditor)

                    val promptTest = getPrompt("prompt.generate.test")
                    val formattedPromptTest = String.format(promptTest, filePath, language, selectedText)
                    editStreamHandler.streamDiffLinesToEditor(formattedPromptTest, false, true, true)
                }
            } else {
                // 创建临时虚拟文件并打开
                val newEditor = createTemporaryVirtualFileAndOpen(project, newFile) // 创建临时文件的编辑器
                if (newEditor != null) {
                    val editStreamHandler =
                        generateNewFileDiffStreamHandler(newEditor, 0, newFile)
                    val editStreamService = project.service<EditInlineStreamService>()
                    editStreamService.register(editStreamHandler, newEditor)
                    val promptTest = getPrompt("prompt.generate.test")
                    val formattedPromptTest = String.format(promptTest, filePath, language, selectedText)
                    editStreamHandler.streamDiffLinesToEditor(formattedPromptTest, false, true, true)
                }
            }
        }

    }

    private fun handleGenerateComments() {
        // With no arguments, the handler targets the source editor and the original range.
        val editStreamHandler = generateDiffStreamHandler()

        val editStreamService = project.service<EditInlineStreamService>()
        editStreamService.register(editStreamHandler, editor)

        val promptTemplate = getPrompt("prompt.document.code")
        // This template receives language and then selectedText, while the optimization and
        // explanation templates receive filePath and selectedText. String.format throws if a
        // template has more specifiers than arguments.
        val prompt = String.format(promptTemplate, language, selectedText)
        editStreamHandler.streamDiffLinesToEditor(prompt, true, false)
    }

    private fun handleCodeOpt() {
        val editStreamHandler = generateDiffStreamHandler()

        val editStreamService = project.service<EditInlineStreamService>()
        editStreamService.register(editStreamHandler, editor)

        val promptTemplate = getPrompt("prompt.smell.code")
        val prompt = String.format(promptTemplate, filePath, selectedText)
        editStreamHandler.streamDiffLinesToEditor(prompt)
    }

    /**
     * Unlike the other commands, this one edits no editor and sends its prompt to the chat
     * instead.
     */
    private fun handleExplainCode() {
        val promptTemplate = getPrompt("prompt.explain.code")
        val prompt = String.format(promptTemplate, filePath, selectedText)

        this.submitPromptToConversation(prompt, getMessage("explain.code"))
    }

    /**
     * Makes the tool window visible, cancels the project's in-flight chat requests, and holds back
     * local models until their setup finishes. Only then does it submit on the IO scope.
     */
    fun submitPromptToConversation(prompt: String, displayText: String? = null) {
        val cockpitChatWindow: CockpitChatWindow? = getCockpitChatWindow(project)

        // 激活他吧
        // 获取 ToolWindowManager 实例
        val toolWindowManager = ToolWindowManager.getInstance(project)

        // 根据ID获取ToolWindow
        val toolWindow = toolWindowManager.getToolWindow("CodeRider")

        // 如果获取到对应的ToolWindow，则激活它
        if (toolWindow != null && !toolWindow.isVisible) {
            // activate is called only when the window exists and is hidden. A visible window is
            // left as it is.
            toolWindow.activate(null)
        }
        ChatHandler.cancelInflightRequests(project)
        val conv = ChatHandler.getConversation(project)
        // For example, "local/abc" gives "local". A model name without a slash is returned whole
        // and will not equal "local".
        val modelPrefix = conv.model.substringBefore("/")
        // In this case the prompt is dropped rather than queued. The dialog is deferred with
        // invokeLater, and initialJettyCli runs immediately.
        if (modelPrefix == "local" && !isJettyInstalledFinished()) {
            val message = getMessage("wait.message")
            ApplicationManager.getApplication().invokeLater {
                Messages.showMessageDialog(
                    project,
                    message,
                    getMessage("wait"),
                    Messages.getInformationIcon()
                );
            }
            return initialJettyCli(project)
        }
        launchInIOScope {
            // Usage is recorded before submission, whether or not the submission later succeeds.
            CoderiderTrackClient.recordCommandUsage("chat", conv.model)
            try {

                // The payload is built from the current node, the prompt, and displayText, or the
                // prompt itself when displayText is null.
                ChatHandler.handleChatSubmit(project, ChatPayload(
                    conv.currentNode, prompt, displayText ?: prompt
                ))
            } catch (e: Throwable) {
                // Any Throwable becomes an error tip in the webview when the chat window exists.
                // An exception with no message yields the text "null".
                val msg = MessageTip(level = "error", message = e.message.toString())
                cockpitChatWindow?.webView?.let { it1 -> sendToWebview(msg, it1) }
                e.printStackTrace()
            }
        }

    }

    /**
     * Builds the same start lens as generateDiffStreamHandler. After writing, it clears the lenses
     * and opens a diff of the file at oldFilePath against the streamed text.
     */
    private fun generateNewFileDiffStreamHandler(newEditor: Editor?, lineStart: Int? = null, oldFilePath: String)
            : EditStreamHandler {
        val lensesService = LensesService.getInstance(project)


        // Falls back to the source editor when no target editor is given.
        val newEditor = newEditor ?: editor
        return EditStreamHandler(
            initHandler = {
                // 移除Lenses
                lensesService.clearLenses(newEditor)
            },
            beginHandler = {
                // 更新Lenses
                val rangeClone = Range(range.start, range.end)
                lineStart?.let { if (lineStart == 0) { rangeClone.start = 0; rangeClone.end = 0 } }
                val virtualFile = FileDocumentManager.getInstance().getFile(newEditor.document)
                virtualFile?.let {
                    // The lens range copies range and collapses to 0..0 only when lineStart is 0.
                    // A document with no backing file gets no lens.
                    val file = it.url
                    lensesService.updateLenses(
                        newEditor, file, virtualFile,
                        lensesService.generateInlineEditStartLense(
                            rangeClone, taskId
                        )
                    )
                }
            },
            project = project,
            editor = newEditor,
            startLine = startLine,
            endLine = endLine,
            writeCommandHandler = {},
            afterWriteHandler = {
                try {
                    lensesService.clearLenses(newEditor)
                    // Opening editors and diff windows is deferred to the event dispatch thread
                    // with invokeLater.
                    ApplicationManager.getApplication().invokeLater {

                        // The refresh lets the virtual file system see a file written to disk. If
                        // the path still cannot be found, no diff is shown.
                        val file = LocalFileSystem.getInstance().refreshAndFindFileByPath(oldFilePath)
                        if (file == null) {
                            return@invokeLater
                        }

                        // The original file is opened and focused so that the left side of the
                        // diff uses its live document.
                        val oldEditor = FileEditorManager.getInstance(project).openTextEditor(
                            OpenFileDescriptor(project, file), true
                        ) ?: throw IllegalStateException("Failed to create or find file at $oldFilePath")
                        val fileType = file.fileType
                        // 构建左右分屏的内容
                        val oldContent = DiffContentFactory.getInstance().create(project, oldEditor.document)
                        // The right side is a snapshot of the new editor's text taken at this
                        // moment, typed with the original file's type for highlighting.
                        val newContent = DiffContentFactory.getInstance().create(project, newEditor.document.text, fileType)

                        // 创建并显示 Diff 请求
                        val diffRequest = SimpleDiffRequest("Diff", oldContent, newContent, "Original", "Modified")
                        DiffManager.getInstance().showDiff(project, diffRequest)

                    }
                } catch (e: Exception) {
                    e.printStackTrace()

                }
            },
            filePath = path,
            fileContent = originFile,
            range_start = range.start,
            range_end = range.end,
            targetStartLine = lineStart,
            sourceEditor = editor,
        )
    }
    /**
     * Like the new-file variant, it places a start lens when streaming begins. After writing, it
     * replaces that with an end lens built from the same range and taskId.
     */
    private fun generateDiffStreamHandler(newEditor: Editor? = null, lineStart: Int? = null): EditStreamHandler {
        val lensesService = LensesService.getInstance(project)

        // With no editor argument, streaming goes into the source editor.
        val newEditor = newEditor ?: editor
        return EditStreamHandler(
            initHandler = {
                // 移除Lenses
                lensesService.clearLenses(newEditor)
            },
            beginHandler = {
                // 更新Lenses
                val rangeClone = Range(range.start, range.end)
                lineStart?.let { if (lineStart == 0) { rangeClone.start = 0; rangeClone.end = 0 } }
                val virtualFile = FileDocumentManager.getInstance().getFile(newEditor.document)
                virtualFile?.let {
                    val file = it.url
                    lensesService.updateLenses(
                        newEditor, file, virtualFile,
                        lensesService.generateInlineEditStartLense(
                            rangeClone, taskId
                        )
                    )
                }
            },
            project = project,
            editor = newEditor,
            startLine = startLine,
            endLine = endLine,
            writeCommandHandler = {},
            afterWriteHandler = {
                val rangeClone = Range(range.start, range.end)
                lineStart?.let { if (lineStart == 0) { rangeClone.start = 0; rangeClone.end = 0 } }
                val virtualFile = FileDocumentManager.getInstance().getFile(newEditor.document)
                virtualFile?.let {
                    val file = it.url
                    // The end lens uses the same collapsed-or-copied range rule as the start lens,
                    // so both land on the same lines.
                    lensesService.updateLenses(
                        newEditor, file, virtualFile,
                        lensesService.generateInlineEditEndLense(
                            rangeClone, taskId
                        )
                    )
                }
            },
            filePath = path,
            fileContent = originFile,
            range_start = range.start,
            range_end = range.end,
            targetStartLine = lineStart,
            sourceEditor = editor,
        )
    }
}
