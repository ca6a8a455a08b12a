/*
 * Shows a GitLab merge request or issue in an embedded web view inside an IDE editor tab, and
 * answers JSON commands that the page posts back. Each command goes through one JS query handler
 * into a single-threaded IO queue, and handleJSCommand dispatches it. The queued commands act on
 * the editor's shared state: the issuable, the isMr flag, the discussions list and the review
 * handler. That state stays empty until the page sends appReady. The remaining methods build chat
 * message lists from that state, one for an AI summary and one for a single-file code review, and
 * pass them to an LLM client or a review queue.
 */
package com.gitlab.norvanor.editor

import com.gitlab.norvanor.chat.ChatHandler
import com.gitlab.norvanor.common.GetDiscussionsOptions
import com.gitlab.norvanor.common.IssuableFetch
import com.gitlab.norvanor.common.Message
import com.gitlab.norvanor.common.Role
import com.gitlab.norvanor.config.CockpitConfiguration
import com.gitlab.norvanor.constants.workFlowWebViewUrl
import com.gitlab.norvanor.factories.CustomLifeSpanHandler
import com.gitlab.norvanor.factories.CustomRequestHandler
import com.gitlab.norvanor.llmClient.ChatClient
import com.gitlab.norvanor.services.AiCodeReviewForSingleFileHandler
import com.gitlab.norvanor.services.GenerationCallbacks
import com.gitlab.norvanor.services.GitlabService
import com.gitlab.norvanor.services.TrackService
import com.gitlab.norvanor.utils.ChatParameters
import com.gitlab.norvanor.utils.packCode
import com.gitlab.norvanor.utils.restMrKey
import com.gitlab.norvanor.utils.sendToWebview
import com.gitlab.norvanor.utils.updateTheme
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.intellij.ide.ui.LafManagerListener
import com.intellij.openapi.application.Application
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.fileEditor.FileEditorState
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.ui.jcef.JBCefBrowser
import com.intellij.ui.jcef.JBCefJSQuery
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.jsoup.Jsoup
import java.awt.BorderLayout
import java.beans.PropertyChangeListener
import javax.swing.JComponent
import javax.swing.JPanel
import kotlin.text.trimIndent

@Suppress("UNCHECKED_CAST")
class GitlabBrowserEditor(
    private val project: Project,
    private val file: VirtualFile,
) : FileEditor {
    /**
     * The page at workFlowWebViewUrl starts loading as soon as the editor is constructed, before
     * any command handler runs.
     */
    val browser = JBCefBrowser(workFlowWebViewUrl)
    private val mainPanel = JPanel(BorderLayout())
    /**
     * Set only from the "iid" field at appReady.
     */
    private var issueIid: String? = null
    private var issuable: JsonObject? = null
    private var isMr: Boolean = false
    /**
     * Replaced as a whole at appReady and after each saved note, never changed in place; the
     * summary prompt reads whatever list was stored last.
     */
    private var discussions: List<JsonObject> = mutableListOf()
    /**
     * Stays null until appReady, so the queue-header and single-file review commands do nothing
     * before then.
     */
    private var aiCodeReviewForSingleFileHandler: AiCodeReviewForSingleFileHandler? = null
    // Page commands run one at a time and in order, off the UI thread, since some wait on GitLab.
    private val commandScope = CoroutineScope(Dispatchers.IO.limitedParallelism(1))
    private fun onThemeChanged() {
        updateTheme(browser)
    }

    init {
        setupBrowser()
        browser.component.isFocusable = false
        val app: Application = ApplicationManager.getApplication()
        // The connection is tied to this editor as its Disposable, so the theme subscription ends
        // when the editor is disposed.
        val connection = app.messageBus.connect(this)
        // Keep the web view in sync with the IDE look and feel
        connection.subscribe(LafManagerListener.TOPIC, LafManagerListener {
            onThemeChanged()
        })
    }

    /**
     * The map starts as a streaming response of the given type with no text yet;
     * AiActionsCallbacks receives both the map and this editor.
     */
    fun generateAiActionsCallbacks(responseType: String): GenerationCallbacks {
        val response: MutableMap<String, Any?> = mutableMapOf(
            "type" to responseType, "aiResultText" to null, "status" to "streaming"
        )
        return AiActionsCallbacks(response, this)
    }

    private fun setupBrowser() {
        mainPanel.add(browser.component, BorderLayout.CENTER)
        val jbCefClient = browser.jbCefClient
        // The same query object is registered for incoming messages here and handed to the load
        // handler, so the page and the handler share one channel.
        val jsQuery: JBCefJSQuery = JBCefJSQuery.create(browser)
        addHandler(jsQuery)
        jbCefClient.addLoadHandler(LoadHandler(jsQuery), browser.cefBrowser)
        jbCefClient.addLifeSpanHandler(CustomLifeSpanHandler(), browser.cefBrowser)
        jbCefClient.addRequestHandler(CustomRequestHandler(), browser.cefBrowser)
    }

    private fun addHandler(jsQuery: JBCefJSQuery) {
        // Each message is only queued on commandScope, so the handler returns no response to the
        // page at once; any result reaches the page later through sendToWebview.
        jsQuery.addHandler { message: String? ->
            commandScope.launch {
                handleJSCommand(message)
            }
            null
        }
    }

    // Dispatches a JSON command posted from the web view
    private fun handleJSCommand(message: String?) {
        // Null or empty messages and JSON without a "command" field are ignored and get no reply.
        if (message == null || message.isEmpty()) return
        val msgJsonObject = JsonParser.parseString(message).asJsonObject
        val command = msgJsonObject.get("command")?.asString
        if (command == null) return
        // Every command with a name first re-applies the IDE theme to the page.
        updateTheme(browser)
        try {
            when (command) {
                "aiCodeReviewForSingleFile" -> {
                    if (isMr) {
                        // A missing path becomes an empty string; when no diff matches the path,
                        // getChatMessages returns an empty list and the task is still queued with
                        // it.
                        val path = msgJsonObject.get("path")?.asString ?: ""
                        val defaultModel = CockpitConfiguration.getInstance().defaultModel
                        // The model name is the text after the first slash of the model id, e.g.
                        // "provider/org/model-x" gives "org/model-x"; an id with no slash is used whole.
                        val modelName = defaultModel.substringAfter("/")
                        val chatMessages = getChatMessages(mapOf("path" to path))
                        val chatParameters = ChatParameters(
                            model = modelName,
                            messages = chatMessages,
                            maxTokensToSample = 4000,
                            modelWithModelType = defaultModel
                        )
                        issuable?.let {
                            if (!isMr) return@let
                            aiCodeReviewForSingleFileHandler?.addTask(chatParameters, path)
                            TrackService.commandUsage(command = "codereview")
                        }
                    }
                }

                "getCurrentMrInfo" -> {
                    // The issuable sent by the page shadows the stored field and only supplies the
                    // cache key; the isMr check still uses the state stored at appReady.
                    val issuable = msgJsonObject.get("issuable")?.asJsonObject
                    issuable?.let {
                        if (isMr) {
                            val key = restMrKey(issuable)
                            // When the version cache has no entry for the key, the page receives
                            // currentMrInfo with a null mrVersion.
                            val mrVersion = GitlabService.versionCache[key] as JsonObject?
                            sendToWebview(
                                mapOf(
                                    "type" to "currentMrInfo",
                                    "mrVersion" to mrVersion
                                ), browser
                            )
                        }
                    }
                }

                "aiSummarizeRequest" -> {
                    // The issuable in the message only gates whether a summary runs; the prompt
                    // itself is built from the state stored at appReady and the discussions of the
                    // last saveNote.
                    val issuable = msgJsonObject.get("issuable")?.asJsonObject
                    val llmClient: ChatClient = ChatHandler.getDefaultClient()
                    val callbacks: GenerationCallbacks =
                        generateAiActionsCallbacks("aiSummarizeResponse")
                    val defaultModel = CockpitConfiguration.getInstance().defaultModel
                    val modelName = defaultModel.substringAfter("/")
                    val chatParameters = ChatParameters(
                        model = modelName,
                        messages = getMrSummarizeChatMessages(),
                        modelWithModelType = defaultModel
                    )
                    issuable?.let {
                        // Usage tracking runs on its own IO scope, so a tracking failure is only
                        // printed and does not block or cancel the chat request below.
                        CoroutineScope(Dispatchers.IO).launch {
                            try {
                                if (isMr) {
                                    TrackService.commandUsage(
                                        command = "mr-summary"
                                    )
                                } else {
                                    TrackService.commandUsage(
                                        command = "issue-summary"
                                    )
                                }
                            } catch (exception: Exception) {
                                exception.printStackTrace()
                            }
                        }
                        // The chat request starts only when the message carries an issuable; its
                        // results reach the page through the aiSummarizeResponse callbacks.
                        llmClient.chat(
                            param = chatParameters, cb = callbacks
                        )
                    }
                }

                "sendCodeReviewNotesForAllFile" -> {
                    // Both note-sending commands use the stored issuable, not one from the
                    // message, so they do nothing before appReady.
                    issuable?.let {
                        handleSendNotesForMultipleFileCodeReviews(msgJsonObject, browser, it)
                    }
                }

                "sendNotesForSingleFileCodeReview" -> {
                    issuable?.let { handleSendNotesForSingleFileCodeReview(msgJsonObject, browser, it) }
                }

                "toCodeReviewQueueHeader" -> {
                    val path = msgJsonObject.get("path")?.asString ?: ""
                    aiCodeReviewForSingleFileHandler?.setHeader(path)
                }

                "appReady" -> {
                    // This is the only place that sets issuable, isMr, issueIid and the review
                    // handler, and discussions before saveNote, so every other command sees empty
                    // state until the web view has sent appReady.
                    val issuableJsonObject = (file as? MyVirtualFile)?.getIssuable()

                    issuableJsonObject?.let {
                        issuable = it
                        isMr = it.isMr()
                        issueIid = it.get("iid").asString
                        // Discussions are fetched before the page is told about the issuable, so
                        // the first IssuableFetch already carries them.
                        discussions = GitlabService.getDiscussions(GetDiscussionsOptions(it), isMr)
                        val message = IssuableFetch(issuable = it, discussions = discussions)
                        sendToWebview(message, browser)
                        aiCodeReviewForSingleFileHandler = AiCodeReviewForSingleFileHandler(browser)
                    }
                }

                "saveNote" -> {
                    try {
                        val noteContent = msgJsonObject.get("note")?.asString
                            ?: throw IllegalArgumentException("Note content is missing")
                        val replyId = msgJsonObject.get("replyId")?.asString
                        // Before appReady, issuable is null, so the non-null assertion throws; the
                        // catch below then reports status false to the page.
                        GitlabService.createNote(issuable!!, noteContent, replyId)
                        // After the note is created, the discussion list is fetched again so the
                        // page and later summaries include the new note. If that fetch fails, the
                        // note already exists but the page still receives status false.
                        discussions = GitlabService.getDiscussions(GetDiscussionsOptions(issuable!!), isMr)
                        val issuableFetch =
                            IssuableFetch(issuable = issuable!!, discussions = discussions)
                        // The refreshed issuable and discussions are sent before the noteSaved
                        // confirmation, so the page has the new data when it handles the
                        // confirmation.
                        sendToWebview(issuableFetch, browser)
                        sendToWebview(mapOf("type" to "noteSaved", "status" to true), browser)
                    } catch (e: Exception) {
                        e.printStackTrace()
                        sendToWebview(
                            mapOf(
                                "type" to "noteSaved", "status" to false
                            ), browser
                        )
                    }
                }
            }
        } catch (e: Throwable) {
            // Any other error in a command is only printed, and the page gets no reply for it.
            e.printStackTrace()
        }
    }

    override fun getComponent(): JComponent = mainPanel
    override fun getPreferredFocusedComponent() = browser.component
    override fun getName() = "CEF Browser"

    override fun setState(state: FileEditorState) {}
    override fun getFile(): VirtualFile = file

    override fun isModified(): Boolean = false
    override fun isValid(): Boolean = true

    override fun addPropertyChangeListener(listener: PropertyChangeListener) {}
    override fun removePropertyChangeListener(listener: PropertyChangeListener) {}

    override fun <T : Any?> getUserData(key: Key<T>) = null
    override fun <T : Any?> putUserData(key: Key<T>, value: T?) {}

    /**
     * The page commands still queued are cancelled and the browser is released here.
     */
    override fun dispose() {
        commandScope.cancel()
        browser.dispose()
    }

    /**
     * message is null when the cached merge request version has no diff for the path.
     */
    data class CodeDiffMessage(val path: String, val message: Message?)

    /**
     * Builds eight messages in order: one system message, then user and assistant pairs for the
     * title, the description and the discussions, and a closing user instruction.
     */
    fun getMrSummarizeChatMessages(): MutableList<Message> {
        val messages = mutableListOf(systemMessage(SystemCommandOpt()))
        messages.addAll(titleMessages(null, isMr))
        messages.addAll(descriptionMessages())
        messages.addAll(discussionsMessages())
        messages.add(commandMessage())
        return messages
    }

    /**
     * The assistant line is a primed reply, so the model sees the discussion text as context it
     * has already accepted.
     */
    fun discussionsMessages(): List<Message> {
        return listOf(
            Message(
                Role.user, "${
                    typeName()
                } has the following discussion dialog: ${packCode(discussions())}"
            ), Message(
                Role.assistant, "I will summarize the discussion and draw the final conclusion."
            )
        )
    }

    fun commandMessage(): Message {
        return Message(
            Role.user, """
           Please analyze these titles, descriptions, discussion dialogues, and summarize them into four categories so that I can quickly grasp their content. Use ## to mark each category title. Ensure the output is in Markdown format and presented in bullet points. Do not enclose the output in `markdown` type code block.
       """.trimIndent()
        )
    }

    fun descriptionMessages(): List<Message> {
        return listOf(
            Message(
                Role.user, "${
                    typeName()
                } is described as: ${packCode(description())}"
            ), Message(
                Role.assistant, "I will summarize the content."
            )
        )
    }

    fun description(): String {
        // An issuable without a description yields an empty string, which is still wrapped by
        // packCode.
        return issuable?.get("description")?.asString ?: ""
    }

    fun discussions(): String {
        // Each note becomes one "author: text" entry, with entries separated by a blank line. For
        // example, a note by an author named X with body "<p>ok</p>" gives "X: ok", because Jsoup
        // reduces the HTML to plain text. A missing author or body falls back to "Unknown" or "No
        // content".
        return discussionNodes().joinToString("\n\n") { node ->
            val authorName = node.getAsJsonObject("author")?.get("name")?.asString ?: "Unknown"
            val body =
                node.get("body")?.asString?.let { Jsoup.parse(it).text() } ?: "No content"
            "$authorName: $body"
        }
    }

    // User-written notes of GraphQL discussions, system notes excluded
    fun discussionNodes(): List<JsonObject> = discussions.flatMap { note ->
        if (!isGqlDiscussion(note)) emptyList()
        else note.getAsJsonObject("notes")?.getAsJsonArray("nodes")?.filter { node ->
            val nodeObj = node.asJsonObject
            !nodeObj.get("system").asBoolean && nodeObj.has("body")
        }?.map { it.asJsonObject } ?: emptyList()
    }

    /**
     * Entries without a "notes" object are not treated as GraphQL discussions, and discussionNodes
     * drops them.
     */
    fun isGqlDiscussion(note: JsonObject): Boolean {
        return note.has("notes")
    }

    fun getChatMessages(
        options: Map<String, String>? = null
    ): MutableList<Message> {
        // With no options or no "path" key, no diff lookup happens and an empty list is returned.
        val path = options?.get("path")

        val systemMsg =
            """You are MR-Reviewer, a language model that specializes in suggesting improvements to a Merge Request (MR) code.
Your task is to provide meaningful and actionable code suggestions, to improve the new code presented in a MR code diff (lines starting with '+')
The format we will use to present the MR code diff:
@@ ... @@ def func1():
  unchanged code line0 in the MR
  unchanged code line1 in the MR
 +new code line2 added in the MR
  unchanged code line3 in the MR
 -old code line2 removed in the MR

 In this format, code lines are prefixed with symbols ('+', '-', ' '). The '+' symbol indicates new code added in the MR, the '-' symbol indicates code removed in the MR, and the ' ' symbol indicates unchanged code.

 Specific instructions for generating code suggestions:
  - The suggestions should be diverse and insightful. They should focus on improving only the new code introduced in the MR, meaning lines starting with '+' (after the line numbers)
  - In addition to the exact code lines mentioned in each suggestion, review the code around them, to ensure that the suggestions are contextually accurate.
  - Focus on important suggestions like fixing code problems, issues, performance and bugs. As a second priority, provide suggestions for meaningful code improvements, like performance, vulnerability, modularity, and best practices.
  - Provide up to 4 code suggestions, allowing less than 4 suggestions and 0 suggestions if there are no optimization item. 
  - Avoid making suggestions that have already been implemented in the MR code. For example, if you want to add logs, or change a variable to const, or anything else, make sure it isn't already in the MR code.
  - Don't suggest to add docstring, type hints, or comments.
  - Don't suggest based on assumptions.
  - Every time you cite variables or names from the code, use backticks ('`'). For example: 'ensure that `variable_name` is ...
  - Please use chinese to answer, item by item.
"""
        val assistantMsg = "If the title contains specific information, I will use it as an important reference."

        return if (path != null) {
            // An empty list is also returned when the path has no diff. Otherwise the order is
            // system prompt, title question, the assistant reply above, then the diff request.
            getCodeDiffMessage(path).message?.let { diffMessage ->
                val messages = mutableListOf(systemMessage(SystemCommandOpt(systemMsg)))
                messages.addAll(titleMessages(assistantMsg, isMr))
                messages.add(diffMessage)
                messages
            } ?: mutableListOf()
        } else {
            mutableListOf()
        }
    }

    fun systemMessage(opt: SystemCommandOpt? = null): Message {
        // When opt is null or has no main text, the default engineer persona is used, because +
        // binds tighter than the elvis operator.
        val main =
            opt?.main ?: "" + "You are an advanced software development engineer. \n" + "You are proficient in various programming languages, you can understand product requirements, and you can read code changes. \n" + "You can analyze and summarize based on the title, description, and discussion dialog content. \n" + "You will prioritize Chinese. \n" + "You will respond in Markdown format and always start a new line with a code block."

        val text =
            listOfNotNull(opt?.prefix, main, opt?.suffix).joinToString("\n")
        return Message(Role.system, text)
    }

    fun typeName(): String {
        return if (isMr) "Merge request" else "Issue"
    }

    fun titleMessages(
        assistantMsg: String? = null, isMr: Boolean
    ): List<Message> {
        // The isMr parameter is not read; typeName uses the stored flag.
        return listOf(
            Message(
                Role.user, "${
                    typeName()
                } title is : ${packCode(title())}"
            ), Message(
                Role.assistant, assistantMsg ?: "I will summarize the title."
            )
        )
    }

    fun title(): String {
        return issuable?.get("title")?.asString ?: ""
    }

    fun getCodeDiffMessage(path: String): CodeDiffMessage {
        val versionCache = GitlabService.versionCache
        val key = issuable?.let { restMrKey(it) }
        // Diffs come only from GitlabService.versionCache under the key from restMrKey. With no
        // cached entry, or a null issuable, the diff list is empty and the result has no message.
        val versionObject = versionCache[key] as JsonObject?
        val codeDiffs = versionObject?.get("diffs")?.asJsonArray?.asList() ?: emptyList()
        // The first diff whose new or old path equals the given path wins, so a renamed file can
        // be found by either name.
        val diffFile = codeDiffs.firstOrNull { diff ->
            diff.asJsonObject.get("new_path")
                .asString == path || diff.asJsonObject.get("old_path").asString == path
        }?.asJsonObject ?: return CodeDiffMessage(path, null)

        // The flags are checked in order: new, deleted, renamed, otherwise changed. A file flagged
        // both new and renamed is therefore described as added.
        val filePathDesc = when {
            diffFile.get("new_file").asBoolean -> "Added the new file: \"${
                diffFile.get("new_path").asString
            }\""

            diffFile.get("deleted_file").asBoolean -> "Deleted the old file: \"${
                diffFile.get("old_path").asString
            }\""

            diffFile.get("renamed_file").asBoolean -> "Renamed file \"${
                diffFile.get("old_path").asString
            }\" to \"${
                diffFile.get("new_path").asString
            }\""

            else -> "Changed file \"${
                diffFile.get("new_path").asString
            }\""
        }

        val diffText = diffFile.get("diff").asString
        // An empty or blank diff, as with a pure rename, gives the no-changes sentence instead of
        // a code block.
        val diffContentDesc = if (!diffText.isNullOrBlank()) "Code Diff Content:\n${
            packCode(
                diffText, "diff"
            )
        }" else "No content changes in the file."
        // trimIndent runs after the values are inserted, and the first line starts at column 0.
        // The smallest indent is therefore zero, so only the blank first and last lines are
        // removed and the diff lines keep their leading spaces.
        val text = """
$filePathDesc

$diffContentDesc

Please codeReview on the code above.
""".trimIndent()


        return CodeDiffMessage(path, Message(Role.user, text))
    }
}
