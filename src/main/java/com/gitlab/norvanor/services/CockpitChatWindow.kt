/*
 * Hosts the chat page in an embedded JCEF browser and links it to the IDE editor. Creating the
 * window builds the browser, installs request, life-span and load handlers plus a JavaScript query
 * bridge, then loads the plugin URL. Each message the page sends through the bridge is parsed on
 * the calling thread and passed to handleBrowserCommand on an IO coroutine. Replies go back
 * through sendToWebview: config, auth state, conversation and model config. Editor actions insert
 * text, show a diff, save text as a new file or read the active file. dispose ends the page-leave
 * tracking, the browser and the IO scope.
 */
package com.gitlab.norvanor.services

import com.gitlab.norvanor.chat.ChatHandler
import com.gitlab.norvanor.common.AuthStatus
import com.gitlab.norvanor.common.ChatConfigReq
import com.gitlab.norvanor.common.CoderiderAuth
import com.gitlab.norvanor.common.Conversation
import com.gitlab.norvanor.common.ConversationReq
import com.gitlab.norvanor.common.Logger
import com.gitlab.norvanor.common.getMessage
import com.gitlab.norvanor.config.CockpitConfiguration
import com.gitlab.norvanor.auth.MissingJcefPanel
import com.gitlab.norvanor.auth.logger as loginLogger
import com.gitlab.norvanor.constants.logger as constantsLogger
import com.gitlab.norvanor.constants.pluginWebViewUrl
import com.gitlab.norvanor.editor.MyVirtualFile
import com.gitlab.norvanor.factories.CustomLifeSpanHandler
import com.gitlab.norvanor.factories.CustomSchemeHandlerFactory
import com.gitlab.norvanor.factories.CustomRequestHandler
import com.gitlab.norvanor.listener.TextSelectionChangeListener
import com.gitlab.norvanor.toolWindow.WarningDialog
import com.gitlab.norvanor.toolWindow.getCockpitChatWindow
import com.gitlab.norvanor.utils.sendToWebview
import com.gitlab.norvanor.utils.updateTheme
import com.google.gson.Gson
import com.google.gson.JsonParser
import com.intellij.diff.DiffContentFactory
import com.intellij.diff.DiffManager
import com.intellij.diff.requests.SimpleDiffRequest
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.invokeLater
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.fileChooser.FileChooser
import com.intellij.openapi.fileChooser.FileChooserDescriptorFactory
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileTypes.FileType
import com.intellij.openapi.fileTypes.PlainTextFileType
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiManager
import com.intellij.psi.PsiFileFactory
import com.intellij.ui.jcef.JBCefApp
import com.intellij.ui.jcef.JBCefBrowser
import com.intellij.ui.jcef.JBCefJSQuery
import com.intellij.util.messages.MessageBusConnection
import org.cef.browser.CefBrowser
import org.cef.browser.CefFrame
import org.cef.handler.CefLoadHandlerAdapter
import org.cef.network.CefRequest
import org.cef.CefApp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import java.util.concurrent.ConcurrentHashMap
import javax.swing.JComponent

class CockpitChatWindow(val project: Project) : Disposable {

    /**
     * Every bridge message runs in this scope. dispose cancels it, so coroutines launched after
     * that are cancelled at once.
     */
    private val ioCoroutineScope = CoroutineScope(Dispatchers.IO)
    val logger = Logger.getInstance(CockpitChatWindow::class.java.simpleName)
    /**
     * dispose subtracts this from the current time to report how long the page was open.
     */
    private val startTime = System.currentTimeMillis()
    /**
     * Stays null when JCEF is unsupported or browser creation throws; getContentPane then shows
     * MissingJcefPanel.
     */
    var webView: JBCefBrowser? = null
    internal var themeConnection: MessageBusConnection? = null
    val gson = Gson()

    /**
     * Moves work off the thread that delivered the JavaScript message, so slow commands do not
     * block the browser callback.
     */
    internal fun launchInIOScope(block: suspend CoroutineScope.() -> Unit) {
        ioCoroutineScope.launch {
            block()
        }
    }

    private fun createBrowser(project: Project): JBCefBrowser {
        val browser = JBCefBrowser.createBuilder().createBrowser()
        val client = browser.jbCefClient
        browser.jbCefClient.addLifeSpanHandler(CustomLifeSpanHandler(), browser.cefBrowser)
        browser.jbCefClient.addRequestHandler(
            CustomRequestHandler(),
            browser.cefBrowser
        )
        // Registration is global on CefApp, so it runs again each time a browser is created.
        registerAppSchemeHandler()
        // The query must exist before the load handler below, because each load event passes it to
        // executeInitJavaScript.
        val jsQuery = JBCefJSQuery.create(browser)
        client.addLoadHandler(object : CefLoadHandlerAdapter() {

            // Init script and theme are applied at load start, at load end and when loading stops,
            // so the bridge and colours are present whichever event a navigation fires.
            override fun onLoadStart(
                browser: CefBrowser?,
                frame: CefFrame?,
                transitionType: CefRequest.TransitionType?
            ) {
                executeInitJavaScript(browser, jsQuery)
                onThemeChanged()
                super.onLoadStart(browser, frame, transitionType)
            }

            override fun onLoadEnd(browser: CefBrowser?, frame: CefFrame?, httpStatusCode: Int) {
                executeInitJavaScript(browser, jsQuery)
                onThemeChanged()
                super.onLoadEnd(browser, frame, httpStatusCode)
            }

            override fun onLoadingStateChange(
                browser: CefBrowser?,
                isLoading: Boolean,
                canGoBack: Boolean,
                canGoForward: Boolean
            ) {
                if (!isLoading) {
                    executeInitJavaScript(browser, jsQuery)
                    onThemeChanged()
                }
            }

        }, browser.cefBrowser
        )

        // Ties the browser's lifetime to the project, so closing the project disposes it even if
        // dispose here is never reached.
        Disposer.register(project, browser)
        ChatHandler.init(project)

        // A missing "command" field throws here, but a missing requestId becomes an empty string.
        // Returning null gives the page no synchronous answer; any result has to come back later
        // through sendToWebview.
        jsQuery.addHandler(fun(msg: String): JBCefJSQuery.Response? {
            val msgJsonObject = JsonParser.parseString(msg).asJsonObject
            val command = msgJsonObject["command"].asString
            val requestId = msgJsonObject["requestId"]?.asString ?: ""
            // The lowercased OS name goes with each command, for example "windows 11" or "linux".
            val osName = System.getProperty("os.name").lowercase()
            constantsLogger.debug("command: $command, requestId: $requestId, msg: $msg")
            launchInIOScope {
                handleBrowserCommand(command, osName, msg, project, requestId, browser, msgJsonObject)
            }
            return null
        })

        return browser
    }

    // 监听Model切换改变
    fun applyModelChanges(project: Project) {
        // Sends to the web view of the window getCockpitChatWindow finds for the project, which
        // need not be this instance; does nothing if that window or its view is null.
        val webConfig = modelConfigReq
        getCockpitChatWindow(project)?.webView?.let {
            sendToWebview(
                webConfig,
                it
            )
        }
    }

    init {
        webView = try {
            if (JBCefApp.isSupported()) {
                createBrowser(project)
            } else null
        } catch (t: Exception) {
            // A failed browser creation is logged and the window falls back to the missing-JCEF
            // panel instead of failing.
            loginLogger.error(t)
            null
        }
        val eventMulticaster = EditorFactory.getInstance().eventMulticaster
        // The selection listener is registered with the project as its parent disposable, so it is
        // removed when the project closes.
        eventMulticaster.addSelectionListener(TextSelectionChangeListener(project), project)
        webView?.loadURL(pluginWebViewUrl)
    }

    override fun dispose() {
        // A tracking failure is only printed, so the browser and scope are still disposed.
        try {
            TrackService.pageLeave(System.currentTimeMillis() - this.startTime)
        } catch (t: Throwable) {
            t.printStackTrace()
        }
        webView?.dispose()
        ioCoroutineScope.cancel()
    }

    fun onThemeChanged() {
        webView?.let {
            updateTheme(it)
        }
    }

    /**
     * Loads the plugin URL again on the UI thread; does nothing without a browser.
     */
    fun reload() {
        invokeLater {
            webView?.cefBrowser?.loadURL(pluginWebViewUrl)
        }
    }

    fun getContentPane(): JComponent {
        return if (webView == null)
            MissingJcefPanel() else webView!!.component
    }

    /**
     * Installs the custom factory for http requests to the host "coderider".
     */
    private fun registerAppSchemeHandler() {
        CefApp.getInstance().registerSchemeHandlerFactory(
            "http",
            "coderider",
            CustomSchemeHandlerFactory()
        )
    }

    /**
     * Both dialogs run on the write thread; cancelling either one ends the action without creating
     * anything.
     */
    fun handleAppendToFile(project: Project, text: String) {
        ApplicationManager.getApplication().invokeLaterOnWriteThread {
            val selectedDir = chooseDirectory(project) ?: return@invokeLaterOnWriteThread
            val newFileName = promptFileName(project) ?: return@invokeLaterOnWriteThread
            createAndOpenFile(project, selectedDir, newFileName, text)
        }
    }

    private fun chooseDirectory(project: Project): VirtualFile? {
        val descriptor = FileChooserDescriptorFactory.createSingleFolderDescriptor().apply {
            title = getMessage("choose_dir")
        }
        return FileChooser.chooseFile(descriptor, project, null)
    }

    private fun promptFileName(project: Project): String? {
        return Messages.showInputDialog(
            project,
            getMessage("save_as"),
            getMessage("new_file"),
            Messages.getQuestionIcon()
        )
    }

    /**
     * Returns silently if the directory has no PSI directory. An existing name shows an error and
     * nothing is overwritten. The file is always created as plain text whatever its extension. It
     * is looked up again after the write so the real VirtualFile can be opened.
     */
    private fun createAndOpenFile(project: Project, directory: VirtualFile, fileName: String, text: String) {
        val psiDirectory = PsiManager.getInstance(project).findDirectory(directory) ?: return
        val existingFile = directory.findChild(fileName)
        if (existingFile != null) {
            Messages.showErrorDialog(
                project,
                getMessage("file.exists").format(existingFile),
                getMessage("error")
            )
            return
        }

        WriteCommandAction.runWriteCommandAction(project) {
            val newFile = PsiFileFactory.getInstance(project)
                .createFileFromText(fileName, PlainTextFileType.INSTANCE, text)
            psiDirectory.add(newFile)
        }

        // Open the newly created file in the editor
        directory.findChild(fileName)?.let {
            FileEditorManager.getInstance(project).openFile(it, true)
        }
    }

    /**
     * Does nothing when no text editor is selected. A selection is replaced; otherwise the text
     * goes in at the caret. The caret then lands after the new text: with a selection from 10 to
     * 15 and a 3-character text, the text fills 10 to 13 and the caret stops at 13.
     */
    fun handleInsert(project: Project, text: String) {
        val fileEditorManager = FileEditorManager.getInstance(project)
        val editor: Editor? = fileEditorManager.selectedTextEditor
        val document: Document? = editor?.document

        if (editor != null && document != null) {
            WriteCommandAction.runWriteCommandAction(project) {
                val caretModel = editor.caretModel
                val primaryCaret = caretModel.primaryCaret
                val start = primaryCaret.selectionStart
                val end = primaryCaret.selectionEnd
                if (start != end) {
                    editor.document.replaceString(start, end, text)
                } else {
                    editor.document.insertString(primaryCaret.offset, text)
                }
                // With no selection, start equals the caret offset, so the same formula also works
                // for a plain insert.
                primaryCaret.moveToOffset(start + text.length)
                primaryCaret.removeSelection()
            }
        }
    }

    /**
     * The left side is the live editor document. The right side is the given text, typed like the
     * current file for highlighting; the type is null when the document has no file. The try only
     * covers scheduling, not the later UI-thread body.
     */
    fun handleDiff(project: Project, text: String) {
        try {
            ApplicationManager.getApplication().invokeLater {
                val fileEditorManager = FileEditorManager.getInstance(project)
                val editor: Editor? = fileEditorManager.selectedTextEditor
                if (editor == null) {
                    WarningDialog.showWarningMessage(getMessage("select.file.warning"))
                    return@invokeLater
                }

                val currentFile: VirtualFile? = FileDocumentManager.getInstance().getFile(editor.document)
                val currentFileType: FileType? = currentFile?.fileType
                val diffContentFactory = DiffContentFactory.getInstance()
                val sourceContent = diffContentFactory.create(project, editor.document)
                val newContent = diffContentFactory.create(project, text, currentFileType)
                val diffRequest = SimpleDiffRequest(
                    "Diff",
                    sourceContent,
                    newContent,
                    "Original",
                    "Modified"
                )
                val diffManager = DiffManager.getInstance()
                diffManager.showDiff(project, diffRequest)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Returns a map with null fileContent when there is no editor, document or backing file.
     * Returns null when the text is 1,048,576 characters or longer.
     */
    fun handleGetActiveFile(project: Project): Map<String, Map<String, String>?>? {
        val fileEditorManager = FileEditorManager.getInstance(project)
        val editor = fileEditorManager.selectedTextEditor ?: return mapOf("fileContent" to null)
        val document = editor.document ?: return mapOf("fileContent" to null)
        val currentFile: VirtualFile = FileDocumentManager.getInstance().getFile(document) ?: return mapOf("fileContent" to null)
        val fileContent = document.text
        if ((fileContent).length >= (1024 * 1024)) return null
        // With base "/p" and file "/p/src/A.kt" this gives "src/A.kt". A file outside the project
        // keeps its full path, and a null base path gives "".
        val relativePath = project.basePath?.let {
            currentFile.path.removePrefix("$it/")
        } ?: ""

        return mapOf(
            "fileContent" to mapOf(
                "contents" to fileContent,
                "path" to currentFile.path,
                "relativePath" to relativePath,
                "language" to currentFile.fileType.name
            )
        )
    }

    /**
     * ConcurrentHashMap allows reads and writes from several threads without outside locking.
     */
    val openFiles = ConcurrentHashMap<String, MyVirtualFile>()

    /**
     * Needs a non-null webView and userId, or the !! throws. Sends in order: chat config,
     * logged-in auth state, conversation, then model config. The model config goes out twice:
     * through applyModelChanges to the project's registered window, and directly to this view.
     */
    fun chatInit(project: Project) {
        val conversation = ChatHandler.getConversation(project)
        sendToWebview(
            ChatConfigReq(conversationSources = ChatHandler.getChatConfig(conversation)),
            webView!!
        )

        val config = CockpitConfiguration.getInstance().state;
        val coderiderHost = config.coderiderServerHost
        val gitlabHost = config.gitlabHost
        val userId = config.userId!!

        sendToWebview(
            CoderiderAuth(
                auth = AuthStatus(
                    loggedIn = true,
                    coderiderHost = coderiderHost,
                    gitlabHost = gitlabHost,
                    userId = userId
                )
            ),
            webView!!
        )

        sendToWebview(
            ConversationReq(conversation = conversation),
            webView!!
        )
        // 将model config数据持久化到浏览器
        applyModelChanges(project)

        sendToWebview(modelConfigReq, webView!!)
    }

    /**
     * Resends only the chat config for the given conversation and the model config, without auth
     * or conversation data.
     */
    fun chatInitModels(conversation: Conversation) {
        sendToWebview(
            ChatConfigReq(conversationSources = ChatHandler.getChatConfig(conversation)),
            webView!!
        )
        sendToWebview(modelConfigReq, webView!!)
    }

}
