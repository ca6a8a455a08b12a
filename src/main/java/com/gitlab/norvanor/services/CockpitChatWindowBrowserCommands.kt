/*
 * Routes commands sent from the JCEF chat webview to IDE-side handlers, choosing the branch by the
 * command string. Request-style branches parse msg with gson into a typed payload, call
 * ChatHandler, a service or coderiderClient, and reply with a GetResponse named command plus
 * "Response" that carries the same requestId, so the page can pair reply and request. Action
 * branches (copy, insert, append, diff) do the action first and then, in a separate try, report
 * tracking for the conversation message found by msgId, where any failure is only logged. Several
 * branches dereference webView with !!, so they need it to be set when the page sends them. Any
 * throwable that escapes a branch is caught at the end and sent back through handleError.
 */
package com.gitlab.norvanor.services

import com.gitlab.norvanor.history
import com.gitlab.norvanor.chat.ChatHandler
import com.gitlab.norvanor.chat.initialJettyCli
import com.gitlab.norvanor.chat.isJettyInstalledFinished
import com.gitlab.norvanor.client.CoderiderClient
import com.gitlab.norvanor.client.DeleteIdeCommandRequest
import com.gitlab.norvanor.client.GetCommandsRequest
import com.gitlab.norvanor.client.GetIdeCommandResponse
import com.gitlab.norvanor.client.PostIdeCommandCreateRequest
import com.gitlab.norvanor.client.PostIdeCommandCreateResponse
import com.gitlab.norvanor.client.PostIdeRequest
import com.gitlab.norvanor.client.PutIdeCommandUpdateRequest
import com.gitlab.norvanor.client.PutIdeCommandUpdateResponse
import com.gitlab.norvanor.client.coderiderClient
import com.gitlab.norvanor.common.AppendToFile
import com.gitlab.norvanor.common.Bad
import com.gitlab.norvanor.common.ChatChangeModel
import com.gitlab.norvanor.common.ChatRegenerate
import com.gitlab.norvanor.common.ChatSubmit
import com.gitlab.norvanor.common.Command
import com.gitlab.norvanor.common.ConversationChanged
import com.gitlab.norvanor.common.ConversationChangedEvent
import com.gitlab.norvanor.common.ConversationChangedType
import com.gitlab.norvanor.common.ConversationReq
import com.gitlab.norvanor.common.Copy
import com.gitlab.norvanor.common.CustomQuery
import com.gitlab.norvanor.common.Diff
import com.gitlab.norvanor.common.GetResponse
import com.gitlab.norvanor.common.GlobalStatus
import com.gitlab.norvanor.common.Good
import com.gitlab.norvanor.common.InsertToCursor
import com.gitlab.norvanor.common.MessageTip
import com.gitlab.norvanor.common.Route
import com.gitlab.norvanor.common.Routed
import com.gitlab.norvanor.common.getMessage
import com.gitlab.norvanor.editor.MyVirtualFile
import com.gitlab.norvanor.utils.defaultLaunchInScope
import com.gitlab.norvanor.utils.getWorkSpaceRagStatus
import com.gitlab.norvanor.utils.sendToWebview
import com.gitlab.norvanor.utils.updateTheme
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import com.intellij.ide.ui.LafManagerListener
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.invokeLater
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.ide.CopyPasteManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Messages
import com.intellij.ui.jcef.JBCefBrowser
import java.awt.datatransfer.StringSelection
import java.lang.reflect.Type

/**
 * The unchecked suppression covers the casts of Command.args to List<String> in the "command"
 * branch. msg is the raw JSON text of the payload, and msgJsonObject is the same message already
 * parsed; only "chatClearContext" reads from it directly.
 */
@Suppress("UNCHECKED_CAST")
internal fun CockpitChatWindow.handleBrowserCommand(
    command: String,
    os: String,
    msg: String?,
    project: Project,
    requestId: String,
    browser: JBCefBrowser,
    msgJsonObject: JsonObject,
) {
    // This outer try also catches NullPointerExceptions from the many !! dereferences, so a
    // malformed message ends in an error reply for its requestId and does not escape into the
    // browser callback.
    try {
        // An unknown command falls through to the empty else branch and is ignored without any
        // reply.
        when (command) {
            "mounted" -> {
                // For example, "mac os x" becomes "darwin".
                val osName = if (os.contains("mac")) "darwin" else os
                // The page receives the platform under the "os" key of the status map.
                val statusMessage = GlobalStatus(
                    status = mutableMapOf("os" to osName)
                )
                // The status is sent before the route message, then the page is told to show
                // "/chat".
                sendToWebview(statusMessage, webView!!)
                val message = Route("route", "/chat")
                sendToWebview(message, webView!!)
                // Later look-and-feel changes are pushed to the webview. updateTheme below sends
                // the current theme at once, so the page does not wait for a change. One
                // connection per window: a new mount replaces it, and closing the window ends it.
                // Commands run concurrently, so two mounts swap it one at a time.
                synchronized(this) {
                    // Dropping the old connection keeps one theme listener per window; without it
                    // each remount would add another subscription, and onThemeChanged would run
                    // once per stale listener.
                    themeConnection?.disconnect()
                    // Passing this as the parent Disposable ties the connection's lifetime to the
                    // window.
                    themeConnection = ApplicationManager.getApplication().messageBus.connect(this)
                    themeConnection!!.subscribe(LafManagerListener.TOPIC, LafManagerListener {
                        onThemeChanged()
                    })
                }
                updateTheme(webView!!)
            }

            "chatSubmit" -> {
                // A null msg, or JSON that gson turns into null, skips the submit silently.
                val chatSubmit = msg?.let { gson.fromJson(it, ChatSubmit::class.java) }
                if (chatSubmit != null) {
                    // The provider key is the part before the first "/", so "local/xyz" gives
                    // "local"; a model string with no "/" is used whole.
                    val selectedModelKey = ChatHandler.getConversation(project).model.substringBefore("/")
                    // When the local model is chosen but its Jetty runtime is not ready, the
                    // message is not submitted. The user sees a wait dialog and the install is
                    // started, so they have to submit again later.
                    if (selectedModelKey == "local" && !isJettyInstalledFinished()) {
                        val message = getMessage("wait.message")
                        // The dialog is shown through invokeLater because Swing dialogs must run
                        // on the event dispatch thread.
                        ApplicationManager.getApplication().invokeLater {
                            Messages.showMessageDialog(
                                project,
                                message,
                                getMessage("wait"),
                                Messages.getInformationIcon()
                            )
                        }
                        // The install starts right away on the calling thread, while the dialog is
                        // only queued.
                        initialJettyCli(project)
                    } else {
                        // The submission runs in the IO scope so the network work does not block
                        // the browser callback thread.
                        launchInIOScope { submitChatCommand(project, chatSubmit) }
                    }
                }
            }

            "chatRegenerate" -> {
                // A null chatRegenerate makes the let below a no-op, and the tracking step then
                // throws on the !!, which is only logged.
                val chatRegenerate = msg?.let { gson.fromJson(it, ChatRegenerate::class.java) }
                try {
                    chatRegenerate?.let {
                        ChatHandler.handleChatRegenerate(project, it.msgId, it.inPlace)
                    }
                } catch (e: Throwable) {
                    // A failure is shown inside the chat as an error entry, but only when the
                    // throwable has a message.
                    e.message?.let { ChatHandler.insertError(project, it) }
                    e.printStackTrace()
                }

                try {
                    // A null msg or an unknown msgId throws
                    // here and is only logged. Tracking is skipped when commandType is null.
                    val conversation = ChatHandler.getConversation(project)
                    val chatMessage =
                        conversation.messages[chatRegenerate!!.msgId]!!
                    chatMessage.commandType?.let {
                        TrackService.chatFeedback(
                            conversation.model,
                            commandType = it,
                            feedback = "chatRegenerate"
                        )
                    }
                } catch (e: Throwable) {
                    // Tracking failures are logged so they never surface to the user.
                    logger.error(e.message)
                }
            }

            "chatRegenerateSwitchClient" -> {
                // This variant differs from "chatRegenerate" in where failures appear: they go to
                // the page as an error MessageTip instead of into the chat.
                val chatRegenerate = msg?.let { gson.fromJson(it, ChatRegenerate::class.java) }
                try {
                    chatRegenerate?.let {
                        ChatHandler.handleChatRegenerateSwitchClient(project, it.msgId, it.inPlace)
                    }
                } catch (e: Throwable) {
                    webView?.let { sendToWebview(MessageTip(level = "error", message = e.message.toString()), it) }
                    e.printStackTrace()
                }

                // Unlike "chatRegenerate", a null commandType throws here through the !! and ends
                // in the log, so no feedback is tracked for such messages.
                try {
                    val conversation = ChatHandler.getConversation(project)
                    val chatMessage =
                        conversation.messages[chatRegenerate!!.msgId]!!
                    TrackService.chatFeedback(
                        conversation.model,
                        commandType = chatMessage.commandType!!,
                        feedback = "chatRegenerateSwitchClient"
                    )
                } catch (e: Throwable) {
                    logger.error(e.message)
                }
            }

            "chatChangeModel" -> {
                val chatChangeModel = msg?.let { gson.fromJson(it, ChatChangeModel::class.java) }
                if (chatChangeModel != null) {
                    // The page sends only the model key, and the change is applied by ChatHandler.
                    ChatHandler.handleChatChangeModel(project, chatChangeModel.key)
                }
            }

            "chatAbort" -> {
                // Aborting cancels the project's in-flight chat requests; it reads no payload.
                ChatHandler.cancelInflightRequests(project)
            }

            "chatClearContext" -> {
                // msgId comes from the parsed object, not from msg. A missing key gives null, and
                // asString then throws into the outer handler.
                val msgId = msgJsonObject.get("msgId").asString
                ChatHandler.chatClearContext(project, msgId)
            }

            "conversationChanged" -> {
                val conversationChanged = msg?.let { gson.fromJson(it, ConversationChanged::class.java) }
                if (conversationChanged != null) {
                    // "set" starts a fresh conversation instead of loading one by id, "delete"
                    // removes one conversation by id, and "clearAll" removes every stored
                    // conversation.
                    when (conversationChanged.event) {
                        ConversationChangedType.set -> {
                            ChatHandler.newConversation(project)
                        }
                        ConversationChangedType.delete -> {
                            ConversationService.deleteConversation(conversationChanged.conversationId)
                        }
                        ConversationChangedType.clearAll -> {
                            ConversationService.cleanAllConversations()
                        }
                    }
                }
            }

            "skipToFile" -> {
                // Opening the referenced file runs in a launched coroutine, so this handler
                // returns before the file is open.
                defaultLaunchInScope {
                    openFileFromMessage(msg, this@handleBrowserCommand, project)
                }
            }

            "routed" -> {
                // Only "/chat" and "/issue_mr" trigger initialisation; any other page does
                // nothing.
                val routed = msg?.let { gson.fromJson(it, Routed::class.java) }
                if (routed != null) {
                    if (routed.page == "/chat") {
                        chatInit(project)
                    } else if (routed.page == "/issue_mr") {
                        IssueHandler.initIssueMr(project)
                    }
                }
            }

            "issueMrOpenProject" -> {

            }

            "command" -> {
                // The id selects the action, and args is an untyped payload whose shape depends on
                // that id.
                val message = msg?.let { gson.fromJson(it, Command::class.java) }
                if (message != null) {
                    val args = message.args
                    when (message.id) {
                        "coderider.command.chat.newChat" -> {
                            // args[0] is a conversation id. When it is found, it becomes the
                            // current conversation, is pushed to the page, and its model list is
                            // set up; an unknown id starts a new conversation instead.
                            val conversation = ConversationService.getConversation((args as List<String>)[0])
                            if (conversation != null) {
                                ChatHandler.setConversation(conversation, project)
                                sendToWebview(ConversationReq(conversation = conversation), webView!!)
                                chatInitModels(conversation)
                            } else {
                                ChatHandler.newConversation(project)
                            }

                            // The change event is sent in both cases, so the page is told the
                            // conversation changed whether it was loaded or newly created.
                            webView?.let {
                                sendToWebview(ConversationChangedEvent(), it)
                            }
                        }
                        "vscode.diff" -> {
                            defaultLaunchInScope {
                                openDiff(args, project)
                            }
                        }
                        "coderider.chat.history.delete" -> {
                            // Null args means "delete everything", and a list means delete the
                            // conversation whose id is args[0].
                            args as List<String>?
                            if (args != null) {
                                ConversationService.deleteConversation(args[0])
                                webView?.let {
                                    sendToWebview(ConversationChangedEvent(), it)
                                }
                            } else {
                                ConversationService.cleanAllConversations()
                                webView?.let {
                                    sendToWebview(ConversationChangedEvent(), it)
                                }
                            }
                        }
                        "coderider.chat.history.rename" -> {
                            // args[0] is the conversation id and args[1] is the new title.
                            args as List<String>
                            if (args != null) {
                                ConversationService.updateConversationTitle(
                                    args[0],
                                    args[1],
                                    project
                                )
                                webView?.let {
                                    sendToWebview(ConversationChangedEvent(), it)
                                }
                            }
                        }

                        "gl.showRichContent" -> {
                            // msg is parsed again as a plain JsonObject because the issue payload
                            // has no typed class. The first element of "args" is taken as the
                            // issue.
                            val convertedJsonObject = gson.fromJson(msg, JsonObject::class.java)
                            val argsArray = convertedJsonObject.get("args")?.asJsonArray
                            val issue = argsArray!!.get(0)
                            if (issue != null) {
                                // the issue JSON doubles as the key of the opened editor file
                                val issueJson = issue.asJsonObject.toString()

                                // Reusing the same MyVirtualFile for identical issue JSON means
                                // reopening an issue focuses its existing editor tab and does not
                                // create a second one.
                                val issueFile = openFiles.computeIfAbsent(issueJson) {
                                    MyVirtualFile(
                                        issue.asJsonObject
                                    )
                                }

                                // Opening an editor touches the UI, so it is queued onto the event
                                // dispatch thread.
                                invokeLater {
                                    FileEditorManager.getInstance(project).openFile(issueFile, true)
                                }
                            }
                        }
                    }
                }
            }

            "getWorkSpaceRagStatus" -> {
                try {
                    // The status is wrapped under the "ragStatus" key of the reply payload.
                    val ragStatus = getWorkSpaceRagStatus(project)
                    val response = GetResponse(
                        command + "Response",
                        mapOf("ragStatus" to ragStatus),
                        requestId
                    )
                    webView?.let {
                        sendToWebview(response, it)
                    }
                } catch (e: Throwable) {
                    // Errors are answered here with the specific command and requestId, so the
                    // page gets a reply even when the status lookup fails.
                    handleError(browser, command, requestId, errMsg = e.message)
                }
            }

            "postIdeCommandCreate" -> {
                try {
                    // The TypeToken keeps the generic argument at runtime, so gson builds payload
                    // as a PostIdeCommandCreateRequest and not as an untyped map, which would make
                    // the cast below fail.
                    var type: Type = (object : TypeToken<PostIdeRequest<PostIdeCommandCreateRequest?>?>() {
                    }).type
                    val jsonObject = gson.fromJson<PostIdeRequest<PostIdeCommandCreateRequest>?>(msg, type)
                    val client = coderiderClient
                    val response: PostIdeCommandCreateResponse? =
                        client.postIdeCommandCreate(jsonObject!!.payload as PostIdeCommandCreateRequest)
                    val res = GetResponse(
                        command + "Response",
                        response,
                        requestId
                    )
                    webView?.let {
                        sendToWebview(res, it)
                    }
                } catch (e: Throwable) {
                    // This branch reports its own failures. The other IDE-command branches rely on
                    // the outer catch, which sends the same kind of error reply.
                    handleError(browser, command, requestId, errMsg = e.message)
                }
            }

            "getIdeCommandById" -> {
                // The same TypeToken pattern is used so payload deserializes into the client's
                // request type.
                val type: Type = (object : TypeToken<PostIdeRequest<CoderiderClient.GetIdeCommandRequest?>?>() {
                }).type
                val data = gson.fromJson<PostIdeRequest<CoderiderClient.GetIdeCommandRequest>?>(msg, type)
                val response: GetIdeCommandResponse? =
                    coderiderClient.getIdeCommandById(data!!.payload as CoderiderClient.GetIdeCommandRequest)
                val res = GetResponse(
                    command + "Response",
                    response,
                    requestId
                )
                // The single command is sent back unwrapped, as the reply payload itself.
                webView?.let { sendToWebview(res, it) }
            }

            "getIdeCommandList" -> {
                val type: Type = (object : TypeToken<PostIdeRequest<GetCommandsRequest?>?>() {
                }).type
                val jsonObject = gson.fromJson<PostIdeRequest<GetCommandsRequest>?>(msg, type)
                // Here the list result is wrapped under the "data" key, unlike the single-command
                // replies.
                val response =
                    coderiderClient.getIdeCommandList((jsonObject!!.payload) as GetCommandsRequest)
                val res = GetResponse(
                    command + "Response",
                    mapOf("data" to response),
                    requestId
                )
                webView?.let {
                    sendToWebview(res, it)
                }
            }

            "putIdeCommandUpdate" -> {
                val type: Type = (object : TypeToken<PostIdeRequest<PutIdeCommandUpdateRequest?>?>() {
                }).type
                // The update follows the same parse, call and reply flow as create.
                val jsonObject = gson.fromJson<PostIdeRequest<PutIdeCommandUpdateRequest?>?>(msg, type)
                val response: PutIdeCommandUpdateResponse? =
                    coderiderClient.putIdeCommandUpdate((jsonObject!!.payload) as PutIdeCommandUpdateRequest)
                val res = GetResponse(
                    command + "Response",
                    response,
                    requestId
                )
                webView?.let { sendToWebview(res, it) }
            }

            "deleteIdeCommand" -> {

                val type: Type = (object : TypeToken<PostIdeRequest<DeleteIdeCommandRequest?>?>() {
                }).type
                val jsonObject = gson.fromJson<PostIdeRequest<DeleteIdeCommandRequest?>?>(msg, type)
                // The delete call's result is not used.
                coderiderClient.deleteIdeCommand((jsonObject!!.payload) as DeleteIdeCommandRequest)
                // The reply carries Unit as its payload, so the page gets only the acknowledgement
                // paired with its requestId.
                val response: Unit? = Unit
                val res = GetResponse(
                    command + "Response",
                    response,
                    requestId
                )
                webView?.let { sendToWebview(res, it) }
            }

            "getAllConversations" -> {
                // The reply carries the stored conversation list as the display payload.
                val conversationDisplayList = ConversationService.getConversationListPayload()
                val res = GetResponse(
                    command + "Response",
                    conversationDisplayList,
                    requestId
                )
                webView?.let { sendToWebview(res, it) }
            }

            "getActiveFileSelection" -> {
                // The reply is built later on the event dispatch thread. Failures there happen
                // after this handler returns, so they are only printed and the page gets no reply.
                invokeLater {
                    try {
                        val response = GetResponse(
                            command + "Response",
                            getActiveFileSelectionMock(),
                            requestId
                        )
                        webView?.let { sendToWebview(response, it) }
                    } catch (e: Throwable) {
                        e.printStackTrace()
                    }
                }
            }

            "getLastActiveFileList" -> {
                // Recent files come from history and are built on the event dispatch thread. As
                // with the selection, an error there sends no reply.
                invokeLater {
                    try {
                        val response = GetResponse(
                            command + "Response",
                            history.getFileListPayload(),
                            requestId
                        )
                        webView?.let { sendToWebview(response, it) }
                    } catch (e: Throwable) {
                        e.printStackTrace()
                    }
                }
            }

            "getActiveFile" -> {
                invokeLater {
                    // When handleGetActiveFile returns null, no reply is sent at all for this
                    // requestId.
                    handleGetActiveFile(project)?.let { handledResult ->
                        val response = GetResponse(
                            command + "Response",
                            handledResult,
                            requestId
                        )
                        webView?.let { sendToWebview(response, it) }
                    }
                }
            }
            // issue plugin
            "issueMrGetIssue" -> {
                // The issue request is handed to GitlabService, and no reply is sent from this
                // branch.
                val type: Type = (object : TypeToken<CustomQuery>() {}).type
                val issue = gson.fromJson<CustomQuery>(msg, type)
                GitlabService.getIssue(issue, project)
            }
            "issueMrGetDiff" -> {
                // The merge request diff is requested the same way, also with no reply from here.
                val type: Type = (object : TypeToken<CustomQuery>() {}).type
                val issue = gson.fromJson<CustomQuery>(msg, type)
                GitlabService.getMrDiff(issue, project)
            }
            "good" -> {
                // "good" and "bad" only record feedback, as "praise" or "criticism". The
                // conversation is read outside the try, so a failure there goes to the outer
                // handler.
                val good = msg?.let { gson.fromJson(it, Good::class.java) }
                val conversation = ChatHandler.getConversation(project)
                try {
                    // An unknown msgId gives a null message, and commandType!! then throws. That
                    // is only logged, so no feedback is recorded.
                    val goodChatMessage = conversation.messages[good!!.msgId]
                    TrackService.chatFeedback(
                        conversation.model,
                        commandType = goodChatMessage?.commandType!!,
                        feedback = "praise"
                    )
                } catch (e: Throwable) {
                    logger.error(e.message)
                }
            }

            "bad" -> {
                val bad = msg?.let { gson.fromJson(it, Bad::class.java) }
                val conversation = ChatHandler.getConversation(project)
                try {
                    val badChatMessage = conversation.messages[bad!!.msgId]
                    TrackService.chatFeedback(
                        conversation.model,
                        commandType = badChatMessage?.commandType!!,
                        feedback = "criticism"
                    )
                } catch (e: Throwable) {
                    logger.error(e.message)
                }
            }

            "copy" -> {
                val copy = msg?.let { gson.fromJson(it, Copy::class.java) }
                // The clipboard is set before tracking, so copying works even when the message
                // lookup fails; a null payload copies an empty string.
                CopyPasteManager.getInstance().setContents(StringSelection(copy?.text ?: ""))
                try {
                    val conversation = ChatHandler.getConversation(project)
                    val copiedChatMessage = conversation.messages[copy!!.msgId]!!
                    // A "message" copy is tracked as chat feedback and a "codeBlock" copy as
                    // code-block usage. Other types are copied but not tracked.
                    if (copy.type == "message") {
                        TrackService.chatFeedback(
                            conversation.model,
                            commandType = copiedChatMessage.commandType!!,
                            feedback = "copy"
                        )
                    }
                    if (copy.type == "codeBlock") {
                        TrackService.codeBlockCommandUsage(
                            conversation.model,
                            commandType = copiedChatMessage.commandType!!,
                            feedback = "copy"
                        )
                    }
                } catch (e: Throwable) {
                    logger.error(e.message)
                }
            }

            "insertToCursor" -> {
                val insertToCursor = msg?.let { gson.fromJson(it, InsertToCursor::class.java) }
                insertToCursor?.let {
                    // The text is inserted at the cursor first, and tracking below runs only
                    // afterwards.
                    handleInsert(project, it.text)
                }
                try {
                    val conversation = ChatHandler.getConversation(project)
                    val insertToCursorChatMessage = conversation.messages[insertToCursor!!.msgId]!!
                    TrackService.codeBlockCommandUsage(
                        conversation.model,
                        commandType = insertToCursorChatMessage.commandType!!,
                        feedback = "insertToCursor"
                    )
                } catch (e: Throwable) {
                    logger.error(e.message)
                }
            }

            "appendToFile" -> {
                val appendToFile = msg?.let { gson.fromJson(it, AppendToFile::class.java) }
                appendToFile?.let {
                    // Appending happens before tracking, so a tracking failure does not undo or
                    // block the edit.
                    handleAppendToFile(project, it.text)
                }
                try {
                    val conversation = ChatHandler.getConversation(project)
                    val appendToFileChatMessage = conversation.messages[appendToFile!!.msgId]!!
                    TrackService.codeBlockCommandUsage(
                        conversation.model,
                        commandType = appendToFileChatMessage.commandType!!,
                        feedback = "appendToFile"
                    )
                } catch (e: Throwable) {
                    logger.error(e.message)
                }
            }

            "diff" -> {
                val diff = msg?.let { gson.fromJson(it, Diff::class.java) }
                diff?.let {
                    // The diff view is opened with the block's text, and its use is then recorded
                    // as code-block usage.
                    handleDiff(project, it.text)
                }
                try {
                    val conversation = ChatHandler.getConversation(project)
                    val diffChatMessage = conversation.messages[diff!!.msgId]!!
                    TrackService.codeBlockCommandUsage(
                        conversation.model,
                        commandType = diffChatMessage.commandType!!,
                        feedback = "diff"
                    )
                } catch (e: Throwable) {
                    logger.error(e.message)
                }
            }

            "setItem", "getItem", "removeItem" -> {
                // The storage commands are all handed to StorageService with the raw message,
                // which replies through the webview; a null msg is ignored.
                msg?.let { StorageService.handleWebviewMessage(it, webView!!, project) }
            }

            else -> {

            }
        }
    } catch (e: Throwable) {
        // The trace is printed locally, then the page gets an error reply for this command and
        // requestId.
        e.printStackTrace()
        handleError(browser, command, requestId, errMsg = e.message)
    }
}
