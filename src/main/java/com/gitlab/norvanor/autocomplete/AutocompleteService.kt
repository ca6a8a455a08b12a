/*
 * Asks a language-model client for a code completion at the caret, draws it as grey inlays and
 * lets the user take all of it or one word or whitespace run at a time. triggerCompletion runs off
 * the EDT, gates on settings, login, a busy inline edit and the text around the caret, clears any
 * shown completion, then calls getSuggestion. getSuggestion splits the document at the caret, may
 * add context from the ContextMixer, calls the client and renders the result only if the caret has
 * not moved. pendingCompletion is the shared state: it is set on the EDT after rendering, and
 * accept, partialAccept, refreshPending and cleanCompletions read or clear it.
 */
package com.gitlab.norvanor.autocomplete

import com.gitlab.norvanor.history
import com.gitlab.norvanor.chat.ChatHandler
import com.gitlab.norvanor.chat.initialJettyCli
import com.gitlab.norvanor.chat.isJettyInstalledFinished
import com.gitlab.norvanor.common.GenerateResult
import com.gitlab.norvanor.common.Logger
import com.gitlab.norvanor.config.CockpitConfiguration
import com.gitlab.norvanor.constants.AUTO_COMPLETION_MAX_INPUT_TOKENS
import com.gitlab.norvanor.edit.EditInlineStreamService
import com.gitlab.norvanor.factories.updateCodeRiderStatus
import com.gitlab.norvanor.listener.CodeCompletionHint
import com.gitlab.norvanor.listener.MyBulkFileListener
import com.gitlab.norvanor.services.CodeRiderStatus
import com.gitlab.norvanor.services.TrackService
import com.gitlab.norvanor.services.context.ContextMixer
import com.gitlab.norvanor.services.context.ContextResult
import com.gitlab.norvanor.services.context.GetContextOptions
import com.gitlab.norvanor.services.context.Position
import com.gitlab.norvanor.services.context.getCurrentDocContext
import com.gitlab.norvanor.services.context.getLanguageFromPath
import com.gitlab.norvanor.services.context.standardContextSizeHints
import com.gitlab.norvanor.toolWindow.currentProject
import com.intellij.injected.editor.VirtualFileWindow
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.WriteAction
import com.intellij.openapi.application.invokeLater
import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.InlayProperties
import com.intellij.openapi.editor.ScrollType
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile

import java.util.UUID

import kotlin.math.min

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import unnamed.JaccardSimilarityRetriever
import unnamed.getFileNameFromDocument

/**
 * True when the element's file is a VirtualFileWindow, the file IntelliJ gives to a fragment
 * injected into a host file; PSI with no virtual file counts as not injected.
 */
fun PsiElement.isInjectedText(): Boolean {
    val virtualFile = this.containingFile.virtualFile ?: return false
    return virtualFile is VirtualFileWindow
}

@Service(Service.Level.PROJECT)
class AutocompleteService(private val project: Project) {
    /**
     * Background scope used only through launchInScope, which partialAccept uses to re-render the
     * rest of a completion.
     */
    private val coroutineScope = CoroutineScope(Dispatchers.Default)
    private val logger = Logger.getInstance("inlineCompletion")
    private val autocompleteLookupListener = project.service<AutocompleteLookupListener>()

    // ContextMixer字段
    private var contextMixer: ContextMixer? = null

    /**
     * The completion on screen, or null when none is. It is written on the EDT and read from
     * Dispatchers.Default threads, so writes must be visible across threads.
     */
    @Volatile
    var pendingCompletion: PendingCompletion? = null

    // 标志位：跟踪最近一次操作是否是部分接受
    var lastChangeWasPartialAccept = false

    /**
     * One retriever is shared by the ContextMixer and a VFS listener, so file changes on disk
     * reach the retrieval used for completion context.
     */
    init {
        // 在初始化时创建ContextMixer实例
        val retriever = JaccardSimilarityRetriever(history = history)
        contextMixer = ContextMixer(retriever)
        // Connecting with the project as parent disconnects the listener when the project is
        // disposed.
        ApplicationManager.getApplication().messageBus.connect(project)
            .subscribe(VirtualFileManager.VFS_CHANGES, MyBulkFileListener(retriever))
    }

    private fun launchInScope(block: suspend CoroutineScope.() -> Unit) {
        coroutineScope.launch { block() }
    }

    data class CaretInfo(val offset: Int, val lineNumber: Int)

    /**
     * Called on Dispatchers.Default from triggerAutoCompletion; each guard returns silently, so a
     * skipped request leaves the status and any shown completion untouched.
     */
    fun triggerCompletion(
        editor: Editor, psiFile: PsiFile, shouldDoMultiline: Boolean,
        shouldDoEnhance: Boolean,
    ) {
        /**
         * No completion while an inline edit is streaming into this editor.
         */
        if (project.service<EditInlineStreamService>().isOnBusy(editor)) return
        if (CockpitConfiguration.getInstance().state.codeCompletionEnabled.not()) return

        val caretInfo = getCaretInfo(editor) ?: return
        if (!preflightCheck(editor, caretInfo)) return
        if (CockpitConfiguration.getInstance().needLogin()) return

        project.service<CodeCompletionHint>().showHint(editor, editor.caretModel.currentCaret)
        /**
         * Clears the shown completion, whichever editor it is in, before the new request starts.
         */
        pendingCompletion?.let { cleanCompletions(it.editor) }
        getSuggestion(editor, psiFile, shouldDoMultiline, shouldDoEnhance, caretInfo)
    }

    /**
     * Reads the caret under a read action because callers run off the EDT; offset is 0-based and
     * lineNumber is the 0-based line holding it.
     */
    private fun getCaretInfo(editor: Editor): CaretInfo? {
        var offset: Int? = null
        var lineNumber: Int? = null
        ApplicationManager.getApplication().runReadAction {
            offset = editor.caretModel.offset
            lineNumber = offset?.let { editor.document.getLineNumber(it) }
        }
        return if (offset != null && lineNumber != null) CaretInfo(offset!!, lineNumber!!) else null
    }

    /**
     * Drawing is queued to the EDT and done in a write action; it is dropped when the caret is no
     * longer at offset, so a late reply never lands at a stale spot.
     */
    private fun renderCompletion(editor: Editor, offset: Int, completion: String) {
        if (completion.isEmpty()) return
        if (isInjectedFile(editor)) {
            return
        }
        invokeLater {
            val caretOffset = editor.caretModel.offset
            if (offset != caretOffset) return@invokeLater
            // delete older renders
        WriteAction.run<RuntimeException> {
            hideCompletions(editor)

            // relatesToPrecedingText keeps the inlay attached to the text before it, and the
            // maximum priority orders it ahead of other inlays at the same offset.
            val inlayProps =
                InlayProperties().relatesToPrecedingText(true).disableSoftWrapping(true).priority(Int.MAX_VALUE)

            // More than one line means the completion holds a line break; "foo\nbar" gives 2 lines
            // and takes the block branch.
            when (completion.lines().size > 1) {
                true -> {
                    // The block inlay receives the whole completion text; the inline inlay below
                    // covers only what differs on the caret's line.
                    val multilineRenderer = CockpitMultilineCustomElementRenderer(editor, completion)
                    editor.inlayModel.addBlockElement(offset, inlayProps, multilineRenderer)

                    val firstLine = completion.lines()[0]
                    val lineEndOffset = editor.document.getLineEndOffset(editor.document.getLineNumber(offset))
                    val remainingText = editor.document.getText(TextRange(offset, lineEndOffset))
                    // Trims the first line against the rest of the caret's line so characters
                    // already there are not drawn twice; firstLine "bar(x)" with ")" after the
                    // caret gives (0, "bar(x").
                    val (inlineOffset, firstLineCompletion) = trimCommonPrefixAndSuffix(firstLine, remainingText)
                    // A completion that starts with a line break has an empty first line, and then
                    // only the block inlay is added.
                    if (firstLine.isNotEmpty()) {
                        val inlineRenderer = CockpitCustomElementRenderer(editor, firstLineCompletion)
                        editor.inlayModel.addInlineElement(offset + inlineOffset, inlayProps, inlineRenderer)
                    }
                }
                // Single-line case: only the part that differs from the rest of the line is drawn,
                // at the shifted offset.
                false -> {
                    val lineEndOffset = editor.document.getLineEndOffset(editor.document.getLineNumber(offset))
                    val remainingText = editor.document.getText(TextRange(offset, lineEndOffset))
                    val (inlineOffset, trimmedCompletion) = trimCommonPrefixAndSuffix(completion, remainingText)

                    if (trimmedCompletion.isNotEmpty()) {
                        val inlineRenderer = CockpitCustomElementRenderer(editor, trimmedCompletion)
                        editor.inlayModel.addInlineElement(offset + inlineOffset, inlayProps, inlineRenderer)
                    }
                }
            }
            }
        }
    }

    /**
     * Returns the shift past the shared prefix and the part of completion between shared prefix
     * and shared suffix. For completion "abc)" and original "a)": the prefix stops at start 1, the
     * suffix matches ")" so end is 3, giving (1, "bc"). The suffix loop stops at start, so the two
     * parts never overlap.
     */
    fun trimCommonPrefixAndSuffix(completion: String, original: String): Pair<Int, String> {
        var start = 0
        var end = completion.length

        // 去除公共前缀
        while (start < completion.length && start < original.length && completion[start] == original[start]) {
            start++
        }

        // 去除公共后缀，确保不与已去除的前缀重叠
        while (end > 0 && end > start && (original.length - (completion.length - end)) > 0 &&
            completion[end - 1] == original[original.length - (completion.length - end) - 1]) {
            end--
        }

        return Pair(start, completion.substring(start, end))
    }

    /**
     * Allows completion only where nothing wordlike follows the caret on its line and the trimmed
     * text before it does not end a statement or bracket. An empty line passes; "foo();" with the
     * caret at its end fails.
     */
    private fun preflightCheck(editor: Editor, caretInfo: CaretInfo): Boolean {
        if (!CockpitConfiguration.getInstance().state.codeCompletionEnabled) return false
        if (CockpitConfiguration.getInstance().needLogin()) return false

        val document = editor.document
        val textBeforeCaret = document.getText(
            TextRange(
                document.getLineStartOffset(caretInfo.lineNumber), caretInfo.offset
            )
        )
        val textAfterCaret = document.getText(
            TextRange(
                caretInfo.offset, document.getLineEndOffset(caretInfo.lineNumber)
            )
        )
        // \w matches letters, digits and underscore, so spaces or closing brackets after the caret
        // still allow completion.
        if (Regex("\\w").containsMatchIn(textAfterCaret)) {
            return false
        }
        if (Regex("[);\\]}]$").containsMatchIn(textBeforeCaret.trim())) {
            return false
        }

        return true
    }

    /**
     * Writes to the document directly, so it must run where IntelliJ allows writes. The completion
     * replaces text after offset up to the end of that line or the completion's length, whichever
     * comes first.
     */
    fun accept() {
        val pendingCompletion = pendingCompletion ?: return
        val text = pendingCompletion.text ?: return
        val editor = pendingCompletion.editor
        val offset = pendingCompletion.offset
        val caretModel = editor.caretModel
        val document = editor.document

        // Get the text that follows the caret until the end of the line
        val lineNumber = pendingCompletion.caretLineNumber
        // Uses the line stored with the completion, not the caret's current line.
        val lineEndOffset = document.getLineEndOffset(lineNumber)
        // Capping at the line end keeps a long or multi-line completion from deleting following
        // lines.
        val endOffset = min(lineEndOffset, offset + text.length)
        val textToReplace = document.getText(TextRange(offset, endOffset))

        // Replace the text until the end of the line with the completion text
        document.replaceString(offset, endOffset, text)

        // Place the cursor at the end of the completion text
        caretModel.moveToOffset(offset + text.length)

        // If the completion does not include the remaining text, insert it back
        val firstLine = text.lines()[0]
        // For a multi-line completion this is the end of its first line, so replaced tail text
        // goes back there instead of after the last line.
        val lineEndAfterInsert = offset + firstLine.length
        // Example: completion "x" with "  y" after the caret replaces one space; "x" does not
        // contain " ", so the space is reinserted at offset+1, giving "x  y".
        if (!text.contains(textToReplace)) {
            document.insertString(lineEndAfterInsert, textToReplace)
        }

        editor.scrollingModel.scrollToCaret(ScrollType.MAKE_VISIBLE)
        // Queued so the cleanup runs after this edit and the listeners it fires.
        ApplicationManager.getApplication().invokeLater { cleanCompletions(editor) }
    }


    /**
     * Inserts the first word or whitespace run of the completion and redraws the rest. For "foo
     * bar" the pieces are "foo", " ", "bar": one call inserts "foo" and leaves " bar" pending at
     * offset+3.
     */
    fun partialAccept() {
        val pendingCompletion = pendingCompletion ?: return
        val text = pendingCompletion.text ?: return
        val editor = pendingCompletion.editor
        val offset = pendingCompletion.offset

        // 设置标志，表示最近一次操作是部分接受
        lastChangeWasPartialAccept = true

        val partsWithSpaces = splitKeepingDelimiters(text)

        if (partsWithSpaces.isEmpty()) {
            return
        }

        val wordToInsert = partsWithSpaces[0]
        editor.document.insertString(offset, wordToInsert)
        editor.caretModel.moveToOffset(offset + wordToInsert.length)
        // Only the inlays go; pendingCompletion stays so the rest can still be taken.
        hideCompletions(editor)

        pendingCompletion.text = text.substring(wordToInsert.length)
        pendingCompletion.offset += wordToInsert.length

        // renderCompletion queues its drawing to the EDT and checks that the caret sits at the
        // advanced offset.
        launchInScope {
            renderCompletion(editor, pendingCompletion.offset, pendingCompletion.text!!)
        }
    }

    // 辅助方法：分割字符串并保留分隔符
    private fun splitKeepingDelimiters(input: String, delimiterPattern: String = "\\s+"): List<String> {
        // Zero-width split points before and after whitespace; empty pieces are filtered out, and
        // adjacent whitespace pieces are joined back by the loop, so "foo  bar" ends as "foo", "
        // ", "bar".
        val regex = "(?<=" + delimiterPattern + ")|(?=" + delimiterPattern + ")"
        val initialSplit = input.split(regex.toRegex()).filter { it.isNotEmpty() }

        val result = mutableListOf<String>()
        var currentDelimiter = ""

        for (part in initialSplit) {
            // A piece counts as a delimiter only if it is entirely whitespace.
            if (part.matches(delimiterPattern.toRegex())) {
                currentDelimiter += part
            } else {
                if (currentDelimiter.isNotEmpty()) {
                    result.add(currentDelimiter)
                    currentDelimiter = ""
                }
                result.add(part)
            }
        }

        // Trailing whitespace is kept as its own last piece.
        if (currentDelimiter.isNotEmpty()) {
            result.add(currentDelimiter)
        }

        return result
    }

    /**
     * Redraws the pending completion at its stored offset; the text must be non-null here.
     */
    fun refreshPending() {
        val pendingCompletion = pendingCompletion ?: return
        val editor = pendingCompletion.editor
        hideCompletions(editor)
        renderCompletion(editor, pendingCompletion.offset, pendingCompletion.text!!)
    }

    private fun cancelCompletion(pendingCompletion: PendingCompletion) {
    }

    /**
     * Drops the pending completion at once, but the inlays are removed later on the EDT, so it can
     * be called from any thread.
     */
    fun cleanCompletions(editor: Editor) {
        pendingCompletion?.let {
            cancelCompletion(it)
            pendingCompletion = null
        }

        cleanRenders(editor)
    }

    /**
     * Failures while disposing inlays are logged, not thrown; unlike hideCompletions it does not
     * skip injected files.
     */
    fun cleanRenders(editor: Editor) {
        ApplicationManager.getApplication().invokeLater {
            try {
                disposeRenders(editor)
            } catch (e: Exception) {
                Logger.getInstance(AutocompleteService::class.java)
                    .error("Error while clearing completions: ${e.message}", e)
            }
        }
    }

    /**
     * Any exception while resolving the PSI is treated as not injected.
     */
    private fun isInjectedFile(editor: Editor): Boolean {
        try {
            val psiFile: PsiFile? = runReadAction {
                PsiDocumentManager.getInstance(project).getPsiFile(editor.document)
            }
            if (psiFile == null) {
                return false
            }
            return runReadAction {
                psiFile.isInjectedText()
            }
        } catch (exception: Exception) {
            // 出错时视为非注入文件
        }
        return false
    }

    /**
     * Disposes inlays immediately on the calling thread instead of queuing like cleanRenders.
     */
    fun hideCompletions(editor: Editor) {
        if (isInjectedFile(editor)) {
            return
        }
        disposeRenders(editor)
    }

    /** Disposes this plugin's inline and block renderers; other inlays in the editor are kept. */
    private fun disposeRenders(editor: Editor) {
        // Scans the whole document and disposes only this plugin's inline and block renderer
        // types.
        editor.inlayModel.getInlineElementsInRange(0, editor.document.textLength).forEach {
            // inline renderer component
            if (it.renderer is CockpitCustomElementRenderer) {
                it.dispose()
            }
        }
        editor.inlayModel.getBlockElementsInRange(0, editor.document.textLength).forEach {
            // multiline renderer component
            if (it.renderer is CockpitMultilineCustomElementRenderer) {
                it.dispose()
            }
        }
    }

    /**
     * Runs on a background thread; the status shows THINKING during the request, and the finally
     * block resets it once the client call has started.
     */
    fun getSuggestion(
        editor: Editor, file: PsiFile, shouldDoMultiline: Boolean, shouldDoEnhance: Boolean, caretInfo: CaretInfo,
    ) {
        var context: ContextResult? = null
        val path = editor.virtualFile.path
        val languageType = getLanguageFromPath(path)
        // The id ties the log lines and display tracking of one request together.
        val completionId = UUID.randomUUID().toString()
        updateCodeRiderStatus(CodeRiderStatus.THINKING)
        val startTime = System.currentTimeMillis()
        logger.debug("Code Completion $completionId start: $startTime")
        if (currentProject == null) {
            return
        }

        val offset = caretInfo.offset
        val lineNumber = caretInfo.lineNumber
        val document = editor.document
        val text = document.text
        // Prefix and suffix are the whole document split at the caret offset taken at trigger
        // time.
        val prefix = text.substring(0, offset)
        val suffix = text.substring(offset)

        // 获取默认的代码补全模型
        val defaultModel = CockpitConfiguration.getInstance().defaultCodeCompletionModel
        // The model's "input" context window is parsed as an integer; without it the constant
        // limit applies.
        val contextWindow = CockpitConfiguration.getInstance().getLLMParam(defaultModel)?.contextWindow?.get("input")
        val maxContextTokens = contextWindow?.let { Integer.parseInt(it) } ?: AUTO_COMPLETION_MAX_INPUT_TOKENS
        val sizeHints = standardContextSizeHints(maxContextTokens)
        // Local-file context is fetched only when the setting is on; otherwise null context goes
        // to the client.
        if (CockpitConfiguration.getInstance().state.codeCompletionUseLocalFileEnabled) {
            // 使用ContextMixer获取上下文
            context = contextMixer?.getContextWithPsi(
                GetContextOptions(
                    document,
                    Position(lineNumber, offset),
                    getCurrentDocContext(offset, 50, 50, prefix, suffix),
                    sizeHints.totalChars, editor, languageType, file
                )
            )
            val endTime = System.currentTimeMillis()
            logger.debug("Code Completion $completionId get context: $endTime, duration: ${endTime - startTime}ms,context:$context")
        }

        // Model ids containing "local" need the Jetty CLI; until it is installed this starts
        // installation and gives up the request.
        if (defaultModel.contains("local") && !isJettyInstalledFinished()) {
            initialJettyCli(project)
            updateCodeRiderStatus(CodeRiderStatus.LOGGED_IN)
            return
        }
        // 获取LLM客户端
        val name = defaultModel.substringBefore("/")
        val llmClient = ChatHandler.getLLMClient(name)


        try {
            // 代码补全，使用通过ContextMixer获取的上下文
            var lines = 0
            val rawCompletion: GenerateResult = llmClient.codeCompletion(
                defaultModel,
                languageType,
                prefix,
                suffix,
                context?.context,
                getFileNameFromDocument(document) ?: "",
                shouldDoMultiline,
                shouldDoEnhance
            )
            // check if the caretPosition hasn't been changed

            val currentCaretInfo = getCaretInfo(editor)

            var endTime = System.currentTimeMillis()

            val outputs = rawCompletion.text
            val document = editor.document
            logger.debug("Code Completion $completionId end: $endTime, duration: ${endTime - startTime}ms, outputs: $outputs, filename: ${getFileNameFromDocument(document)}, offset: $offset")

            // Renders only if the caret is still where the request was made; otherwise the reply
            // is dropped and the finally block resets the status.
            if (currentCaretInfo?.offset == offset) {
                // Null or blank output shows nothing.
                if (outputs.isNullOrBlank()) {
                    // 请求为空或者用户输入导致无需补全
                    updateCodeRiderStatus(CodeRiderStatus.LOGGED_IN)
                    return
                }
                val metrics = rawCompletion.metrics
                // Missing metrics count as 0 tokens.
                val token = metrics?.evalCount ?: 0
                lines = outputs.lines().size

                // render grey completion
                renderCompletion(editor, offset, outputs)
                // Stored and tracked only when no other completion became pending meanwhile. Both
                // the render and this assignment go through invokeLater, so the EDT sets
                // pendingCompletion after the inlays are drawn.
                if (pendingCompletion == null) {
                    // 跟踪展示统计数据
                    try {
                        val completionType = if (shouldDoMultiline) "multiline" else "singleline"
                        TrackService.completionDisplay(completionType, defaultModel, lines, token, completionId)
                    } catch (e: Exception) {
                        logger.error("Error tracking completion data: ${e.message}")
                    }

                    endTime = System.currentTimeMillis()
                    logger.debug("Code Completion $completionId Insertion end: $endTime, duration: ${endTime - startTime}ms, outputs: $outputs,line:$lineNumber")
                    invokeLater {
                        pendingCompletion = PendingCompletion(
                            editor,
                            offset,
                            lineNumber,
                            completionId,
                            outputs,
                            lines,
                            token,
                            defaultModel,
                        )
                    }
                }
            }
        } catch (e: Throwable) {
            e.printStackTrace()
            logger.error("Error during code completion: ${e.message}")
            updateCodeRiderStatus(CodeRiderStatus.LOGGED_IN)
        } finally {
            // Runs on every exit from the try, including the blank-output return, so the status
            // always leaves THINKING once the client call has started.
            updateCodeRiderStatus(CodeRiderStatus.LOGGED_IN)
        }
    }


}
