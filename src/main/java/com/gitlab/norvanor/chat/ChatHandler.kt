/*
 * Keeps one active conversation per project as a tree of chat messages linked by parentId and
 * children, with currentNode marking the newest tip, and drives chat requests from the chat page.
 * A submit stores the human message through insertMessage, then either runs an editor code action
 * on the UI thread or inserts an empty streaming reply and hands it to getRagAndCall.
 * getRagAndCall walks the history from the human message, builds the model messages and starts the
 * request on a client chosen by the model's prefix. Reply callbacks and later page commands change
 * messages through updateMessage, which pushes them to the webview and persists them. The
 * conversations map and the single requestCanceller slot are shared by every caller and every
 * project.
 */
package com.gitlab.norvanor.chat

import com.gitlab.norvanor.common.ChatConfig
import com.gitlab.norvanor.common.ChatCurrentNode
import com.gitlab.norvanor.common.ChatMessage
import com.gitlab.norvanor.common.ChatMessages
import com.gitlab.norvanor.common.ChatModels
import com.gitlab.norvanor.common.ChatPayload
import com.gitlab.norvanor.common.Conversation
import com.gitlab.norvanor.common.ConversationReq
import com.gitlab.norvanor.common.CustomException
import com.gitlab.norvanor.common.FileMention
import com.gitlab.norvanor.common.getMessage
import com.gitlab.norvanor.common.getPrompt
import com.gitlab.norvanor.common.Message
import com.gitlab.norvanor.common.MessageExtra
import com.gitlab.norvanor.common.PrompterOpts
import com.gitlab.norvanor.common.RagResult
import com.gitlab.norvanor.common.Range
import com.gitlab.norvanor.common.Role
import com.gitlab.norvanor.common.Speaker
import com.gitlab.norvanor.common.Status
import com.gitlab.norvanor.common.speakerToRole
import com.gitlab.norvanor.config.CockpitConfiguration
import com.gitlab.norvanor.config.ConversationStorage
import com.gitlab.norvanor.config.toRagSelectItem
import com.gitlab.norvanor.constants.logger
import com.gitlab.norvanor.edit.EditInlineStreamService
import com.gitlab.norvanor.edit.EditStreamHandler
import com.gitlab.norvanor.edit.LensesService
import com.gitlab.norvanor.edit.action.generateDiffStreamHandler
import com.gitlab.norvanor.edit.createNewFileEditor
import com.gitlab.norvanor.edit.createTemporaryVirtualFileAndOpen
import com.gitlab.norvanor.edit.createTestFileNameSafe
import com.gitlab.norvanor.edit.fileExists
import com.gitlab.norvanor.edit.openFileInEditor
import com.gitlab.norvanor.factories.updateCodeRiderStatus
import com.gitlab.norvanor.llmClient.ChatClient
import com.gitlab.norvanor.llmClient.JettyClient
import com.gitlab.norvanor.llmClient.OpenAiClient
import com.gitlab.norvanor.prompt.forgeChatPrompt
import com.gitlab.norvanor.services.CockpitChatPluginService
import com.gitlab.norvanor.services.CodeRiderStatus
import com.gitlab.norvanor.services.CoderiderTrackClient
import com.gitlab.norvanor.services.TrackService
import com.gitlab.norvanor.services.context.getLanguageFromPath
import com.gitlab.norvanor.toolWindow.getCockpitChatWindow
import com.gitlab.norvanor.toolWindow.WarningDialog
import com.gitlab.norvanor.utils.ChatParameters
import com.gitlab.norvanor.prompt.getPreamble
import com.gitlab.norvanor.utils.sendToWebview
import com.intellij.diff.DiffContentFactory
import com.intellij.diff.DiffManager
import com.intellij.diff.requests.SimpleDiffRequest
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.invokeLater
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.OpenFileDescriptor
import com.intellij.openapi.fileTypes.FileType
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.io.Ksuid
import com.jgoodies.common.base.Strings

import java.util.UUID
import java.util.stream.Collectors

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

object ChatHandler {
  /**
   * Background scope on the Default dispatcher, used for title updates so they run off the calling
   * thread.
   */
  private val coroutineScope = CoroutineScope(Dispatchers.Default)

  private fun launchInScope(block: suspend CoroutineScope.() -> Unit) {
    coroutineScope.launch(block = block)
  }

  internal val conversations = mutableMapOf<Project, Conversation>()

  /**
   * Cancel function returned by the last started chat request, across all projects. Each new
   * request replaces it, and cancelInflightRequests clears it after calling it.
   */
  internal var requestCanceller: (() -> Unit)? = null
  /**
   * One shared client per platform prefix, picked by getLLMClient. getRemoteLLMClient builds new
   * instances instead of using these.
   */
  private val maasClient: ChatClient = OpenAiClient()
  private val serverClient: ChatClient = OpenAiClient()
  private val localClient: ChatClient = JettyClient()

  /**
   * Replaces the project's active conversation with a fresh, empty one without persisting it;
   * getConversation stores it on its next call because storage does not contain the new id.
   */
  fun init(project: Project) {
    conversations[project] = Conversation(
      conversationId = Ksuid.generate(),
      createdAt = System.currentTimeMillis(),
      updatedAt = 0L,
      model = CockpitConfiguration.getInstance().defaultModel,
      messages = mutableMapOf(),
      title = getChatTitle()
    )
  }

  /**
   * Keeps an existing non-default title, else uses the last display text, else the default.
   * Example: title equal to the "new.conversation" text and lastDisplayText "Sort a list" gives
   * "Sort a list"; a blank lastDisplayText keeps the default title.
   */
  private fun getChatTitle(lastDisplayText: String? = null, lastTitle: String? = null): String {
    return if (lastTitle != null && lastTitle != getMessage("new.conversation")) {
      lastTitle
    }else if (Strings.isNotBlank(lastDisplayText)) {
      lastDisplayText!!
    } else {
      getMessage("new.conversation")
    }
  }

  /**
   * Only a conversation still carrying the default title is renamed, so the first non-blank text
   * wins and later messages do not change it. The rename and both stores run in the background
   * scope.
   */
  internal fun updateConvTitle(lastDisplayText: String? = null, conversation: Conversation){
    if (conversation.title == getMessage("new.conversation")) {
      launchInScope {
        logger.debug("updateConvTitle getChatTitle conversationId:${conversation.conversationId}, getMessage(new.conversation):"+getMessage("new.conversation"))
        val chatTitle = getChatTitle(lastDisplayText, conversation.title)
        conversation.title = chatTitle

        updateConversation(conversation.conversationId, chatTitle)
        putConversation(conversation)
      }
    }
  }

  internal fun updateConversation(conversationId: String,newTitle: String) {
    // The stored copy is looked up by id and retitled; when storage has no such id, nothing is
    // stored.
    val existingConv = ConversationStorage.getInstance().getConversations()[conversationId]
    if (existingConv != null) {
      existingConv.title = newTitle
      ConversationStorage.getInstance().putConversation(existingConv)
    }
    existingConv?.let { putConversation(it) }
  }

  /**
   * Copies the model's preamble into a mutable list so callers can append to it.
   */
  internal fun buildPreamble(chatModel: String): MutableList<Message> {
    return getPreamble(chatModel).toMutableList()
  }

  /**
   * Creates the project's conversation on first access and stores it if storage lacks it. Each
   * call also passes the model through getExistsChatModel, so a key set by handleChatChangeModel
   * is resolved here. Page commands run concurrently, so this and handleChatChangeModel take
   * turns: a change is not overwritten by a call that read the model before it.
   */
  @Synchronized
  fun getConversation(project: Project): Conversation {
    // The first access for a project creates a conversation with a new id, the default model and
    // the default title.
    val conv = conversations.getOrPut(project) {
      Conversation(
        conversationId = Ksuid.generate(),
        createdAt = System.currentTimeMillis(),
        updatedAt = 0L,
        model = CockpitConfiguration.getInstance().defaultModel,
        messages = mutableMapOf(),
        title = getChatTitle(),
      )
    }

    val conversationStorage = ConversationStorage.getInstance()
    // Storing only when the id is missing keeps the stored copy from being rewritten on every
    // call.
    if(!conversationStorage.containsConversation(conv.conversationId)) {
      conversationStorage.putConversation(conv)
    }
    conv.model =
      CockpitConfiguration.getInstance().getExistsChatModel(conv.model)

    return conv
  }

  /**
   * Starts a fresh conversation for the project, optionally tied to a file, makes it active, shows
   * it in the chat webview when the window exists and persists it.
   */
  fun newConversation(project: Project, filePath: String? = null, fileName: String? = null): Conversation {
    val conv = Conversation(
      conversationId = Ksuid.generate(),
      createdAt = System.currentTimeMillis(),
      updatedAt = 0L,
      model = CockpitConfiguration.getInstance().defaultModel,
      messages = mutableMapOf(),
      title = getChatTitle(),
      filePath = filePath,
      fileName = fileName
    )
    conversations[project] = conv
    getCockpitChatWindow(project)?.webView?.let {
      sendToWebview(
        ConversationReq(
          conversation = conv
        ), it
      )
    }
    val conversationStorage = ConversationStorage.getInstance()
    conversationStorage.putConversation(conversations[project]!!)
    return conv
  }

  /**
   * Persists conv and swaps it in for every project whose active conversation has the same id, so
   * a changed object replaces the stale one everywhere.
   */
  fun putConversation(conv: Conversation) {
    ConversationStorage.getInstance().putConversation(conv)
    conversations.entries.stream().forEach {
      if (it.value.conversationId == conv.conversationId) {
        it.setValue(conv)
      }
    }
  }

  /**
   * Reuses a stored conversation whose filePath equals the given one (two nulls also match),
   * picking any one of them if several match. A match is sent to the webview and returned without
   * being stored in the conversations map; no match creates a new conversation and records a
   * "chat" command use.
   */
  fun getConversation(project: Project, filePath: String? = null, fileName: String? = null): Conversation {
    val existsConvs = ConversationStorage.getInstance().getConversations()
    return if (existsConvs != null) {
      val existsConvByPath = existsConvs.values.stream().filter { it.filePath == filePath }.findAny()
      if (existsConvByPath.isEmpty) {
        newConversation(project, filePath, fileName)
            .also {
              TrackService.commandUsage(command = "chat")
            }
      } else {
        val conversation: Conversation = existsConvByPath.get()
        val service: CockpitChatPluginService = project.getService(CockpitChatPluginService::class.java)
        getCockpitChatWindow(project)?.webView?.let {
          sendToWebview(
            ConversationReq(
              conversation = conversation
            ), it
          )
        }
        conversation
      }
    } else {
      newConversation(project, filePath, fileName)
          .also {
            TrackService.commandUsage(command = "chat")
          }
    }
  }

  /**
   * Makes conv the project's active conversation and shows it; it is not persisted here.
   */
  fun setConversation(conv: Conversation, project: Project) {
    conversations[project] = conv
    getCockpitChatWindow(project)?.webView?.let {
      sendToWebview(
        ConversationReq(
          conversation = conv
        ), it
      )
    }
  }

  /**
   * Rejects the request with a warning when chat is off, or when the conversation uses a local
   * model while local model download is off; nothing is stored in either case.
   */
  fun handleChatSubmit(project: Project, payload: ChatPayload, commandType: String? = "chat") {
    val configuration = CockpitConfiguration.getInstance()
    val state = configuration.state
    CoderiderTrackClient.recordActiveUser()
    if (!state.chatEnabled) {
      WarningDialog.showWarningMessage(getMessage("chat.enable.warning"))
      return
    }

    var conv = getConversation(project)

    if(conv.isLocal() && !state.chatLocalModelDownloadEnabled) {
      WarningDialog.showWarningMessage(getMessage("chat.local.download.enable.warning"))
      return
    }

    val currNode = conv.currentNode ?: ""
    // A non-blank parentId from the page wins over the current tip, so a message can branch from
    // an earlier node. With no tip and no parentId the parent is "", and insertMessage then
    // creates the root.
    val parent = payload.parentId?.takeIf { it.isNotBlank() } ?: currNode

    val humanMsg = ChatMessage(
      msgId = Ksuid.generate(),
      createdAt = System.currentTimeMillis(),
      speaker = Speaker.human,
      status = Status.finished,
      parentId = parent,
      text = payload.text,
      displayText = payload.displayText,
      commandType = commandType,
      editorMessageState = payload.editorMessageState,
      kbProjectId = payload.kbProjectId
    )

    insertMessage(project, humanMsg)
    // Reloaded because insertMessage has just changed the current node and stored the
    // conversation.
    conv = getConversation(project)
    val botMsg = ChatMessage(
      msgId = Ksuid.generate(),
      createdAt = System.currentTimeMillis(),
      speaker = Speaker.assistant,
      status = Status.streaming,
      parentId = humanMsg.msgId,
      text = "",
      commandType = commandType
    )

    // History for the request is walked from the human message, not from the bot message. The
    // empty streaming reply therefore never appears in its own prompt, even though it becomes the
    // current node once inserted below.
    val currentNode = humanMsg.msgId ?: ""

    // The four code commands run on the UI thread and return before the streaming reply is
    // inserted; each handler inserts botMsg itself as a finished placeholder. edit-code does
    // nothing when the payload has no text.
    when (payload.commandType) {
      /**
       * 生成单测用例
       */
      "generate-test" -> {
        invokeLater {
          handleGenerateTests(botMsg, payload.messageExtra, project)
        }
        return
      }
      /**
       * 代码改写
       */
      "edit-code" -> {
        payload.text?.let { text ->
          invokeLater {
            handleEditCode(botMsg, payload.messageExtra, project, text)
          }
        }
        return
      }
      /**
       * 坏代码优化建议
       */
      "smell-code" -> {
        invokeLater {
          handleSmellCode(botMsg, payload.messageExtra, project)
        }
        return
      }
      /**
       * 生成函数注释
       */
      "document-code" -> {
        invokeLater {
          handleDocumentCode(botMsg, payload.messageExtra, project)
        }
        return
      }
      /**
       * 其他
       */
      else -> {

      }
    }

    // Inserting the reply makes it the current node and its status tells the page a response is
    // streaming.
    insertMessage(project, botMsg)
    // The text before the first "/" selects the client. For example a model "maas/abc" uses
    // maasClient, and a model with no "/" uses its whole name as the key and falls back to
    // localClient.
    val llmClient = getLLMClient(conv.model.substringBefore("/"))
    getRagAndCall(project,payload.text,conv,botMsg,currentNode,llmClient,payload.kbProjectId)
  }

  private fun executeFileMention(fileMentions: List<FileMention>, callback: (FileMention) -> Unit) {
    // Sorting by code length before distinctBy keeps, for each path, the mention with the most
    // code. Example: two mentions of the same path with 100 and 40 characters keep the 100 one; at
    // most five paths are handled.
    val distinctPath = fileMentions.sortedByDescending { it.data.codeContent?.length ?: 0 }
        .distinctBy { it.data.codePath }

    distinctPath.take(5).forEach {
      callback(it)
    }
  }

  /**
   * Shows a finished placeholder reply at once, then streams a rewrite of each mentioned range
   * into its own editor using the user's text as the prompt. The refs list is shared across
   * mentions, so each callback rewrites the reply with all references gathered so far and makes it
   * the current node.
   */
  private fun handleEditCode(botMsg: ChatMessage, messageExtra: MessageExtra? = null , project: Project, prompt: String) {
    val displayMessage = getMessage("code.improvement.suggestions.generating")
    botMsg.displayText = displayMessage
    botMsg.status =  Status.finished
    insertMessage(project, botMsg)

    val refs = mutableListOf<FileRef>()
    val conv = getConversation(project)
    executeFileMention(messageExtra?.fileMentions ?: emptyList()) { fileMention ->
      val oldFilePath = fileMention.data.codePath
      oldFilePath?.let { codePath ->
        val editor = openFileInEditor(project, codePath) ?: return@executeFileMention
        val lineRange = getStartLineAndEndLine(fileMention, editor.document)
        val startLine = lineRange.first
        val endLine = lineRange.second

        val handler = generateDiffStreamHandler(editor = editor, project = project, newEditor = editor, targetStartLine = startLine, startLine = startLine, endLine = endLine)

        // The stream writes into the document, which the IntelliJ platform allows only inside a
        // write action.
        ApplicationManager.getApplication().runWriteAction {
          handler.streamDiffLinesToEditorWithFileRef(prompt, true, callback = {  allRefs ->
            refs += allRefs

            val referencesInfo = formatFileRefInfo(refs)
            botMsg.displayText = "$referencesInfo\n$displayMessage"
            botMsg.text = botMsg.displayText

            botMsg.status =  Status.finished
            updateMessage(conv, true, project, botMsg)
          })
        }
      }
    }

    // The title comes from the parent human message's text, falling back to the placeholder when
    // the parent is missing.
    val lastDisplayText = conv.messages[botMsg.parentId]?.text ?: botMsg.displayText
    updateConvTitle(lastDisplayText,conv)
  }

  /**
   * Generates tests for each mentioned range into a test file path from createTestFileNameSafe,
   * writing into a new file or into a temporary copy of an existing one.
   */
  private fun handleGenerateTests(botMsg: ChatMessage, messageExtra: MessageExtra? = null, project: Project) {
    val displayMessage = getMessage("code.unit.tests.generating")
    botMsg.displayText = displayMessage
    botMsg.status =  Status.finished
    insertMessage(project, botMsg)
    val refs = mutableListOf<FileRef>()
    val conv = getConversation(project)
    executeFileMention(messageExtra?.fileMentions ?: emptyList()) { fileMention ->
      val oldFilePath = fileMention.data.codePath

      oldFilePath?.let { codePath ->
        val editor = openFileInEditor(project, codePath) ?: return@executeFileMention
        createTestFileNameSafe(project, editor.virtualFile, codePath) { newFilePath ->
          val isNewFile = !fileExists(newFilePath)

          // A missing test file gets a new editor. An existing one is edited through a temporary
          // file so it can be diffed once the stream is written.
          val newEditor = if (isNewFile) {
            createNewFileEditor(project, newFilePath)
          } else {
            createTemporaryVirtualFileAndOpen(project, newFilePath)
          } ?: return@createTestFileNameSafe

          val lineRange = getStartLineAndEndLine(fileMention,editor.document)
          val startLine = lineRange.first
          val endLine = lineRange.second

          val handler = if (isNewFile) {
            generateDiffStreamHandler(editor = editor, project = project, newEditor = newEditor, targetStartLine = 0, startLine = startLine, endLine = endLine)
          } else {
            generateVirtualFileWithDiffStreamHandler(
              editor = editor, project = project, newEditor = newEditor, targetStartLine = 0, startLine = startLine, endLine = endLine,
              oldFilePath = newFilePath
            )
          }

          val filePath = editor.virtualFile.path
          // The template is filled, in order, with the source path, its language and the mention's
          // code.
          val prompt =  String.format(getPrompt("prompt.generate.test"), filePath, getLanguageFromPath(filePath),fileMention.data.codeContent)

          ApplicationManager.getApplication().runWriteAction {
            handler.streamDiffLinesToEditorWithFileRef(prompt, false, callback = { allRefs ->
              refs += allRefs

              val referencesInfo = formatFileRefInfo(refs)
              botMsg.displayText = "$referencesInfo\n$displayMessage"
              botMsg.text = botMsg.displayText

              botMsg.status =  Status.finished
              updateMessage(conv, true, project, botMsg)
            })
          }
        }

      }
    }

    val lastDisplayText = conv.messages[botMsg.parentId]?.text ?: botMsg.displayText
    updateConvTitle(lastDisplayText,conv)
  }

  /**
   * Same flow as handleEditCode, but the prompt is built from the smell-code template with the
   * file path and the mentioned code.
   */
  private fun handleSmellCode(botMsg: ChatMessage, messageExtra: MessageExtra? = null, project: Project) {
    val displayMessage = getMessage("code.optimization.suggestions.generating")
    botMsg.displayText = displayMessage
    botMsg.status =  Status.finished
    insertMessage(project, botMsg)
    val refs = mutableListOf<FileRef>()
    val conv = getConversation(project)
    executeFileMention(messageExtra?.fileMentions ?: emptyList()) { fileMention ->
      val oldFilePath = fileMention.data.codePath
      oldFilePath?.let { codePath ->
        val editor = openFileInEditor(project, codePath) ?: return@executeFileMention
        val lineRange = getStartLineAndEndLine(fileMention, editor.document)

        val startLine = lineRange.first
        val endLine = lineRange.second

        // 生成代码片段
        val handler = generateDiffStreamHandler(editor = editor, project = project, newEditor = editor, targetStartLine = startLine, startLine = startLine, endLine = endLine)

        val filePath = editor.virtualFile.path

        ApplicationManager.getApplication().runWriteAction {
          val prompt = String.format(getPrompt("prompt.smell.code"), filePath, fileMention.data.codeContent)
          handler.streamDiffLinesToEditorWithFileRef(prompt, true, callback = { allRefs ->

            refs += allRefs

            val referencesInfo = formatFileRefInfo(refs)
            botMsg.displayText = "$referencesInfo\n$displayMessage"
            botMsg.text = botMsg.displayText

            botMsg.status =  Status.finished
            updateMessage(conv, true, project, botMsg)
          })
        }
      }
    }

    val lastDisplayText = conv.messages[botMsg.parentId]?.text ?: botMsg.displayText
    updateConvTitle(lastDisplayText,conv)
  }

  /**
   * Same flow as handleSmellCode, with the document-code template filled with the language and the
   * code, and hasTerminal set to false for the stream.
   */
  private fun handleDocumentCode(botMsg: ChatMessage, messageExtra: MessageExtra? = null, project: Project) {
    val displayMessage = getMessage("code.comments.generating")
    botMsg.displayText = displayMessage
    botMsg.status =  Status.finished
    insertMessage(project, botMsg)
    val refs = mutableListOf<FileRef>()
    val conv = getConversation(project)
    executeFileMention(messageExtra?.fileMentions ?: emptyList()) { fileMention ->

      val oldFilePath = fileMention.data.codePath
      oldFilePath?.let { codePath ->
        val editor = openFileInEditor(project, codePath) ?: return@executeFileMention

        val lineRange = getStartLineAndEndLine(fileMention, editor.document)

        val startLine = lineRange.first
        val endLine = lineRange.second

        val handler = generateDiffStreamHandler(editor = editor, project = project, newEditor = editor, targetStartLine = startLine, startLine = startLine, endLine = endLine)

        val filePath = editor.virtualFile.path

        ApplicationManager.getApplication().runWriteAction {
          val prompt = String.format(getPrompt("prompt.document.code"), getLanguageFromPath(filePath), fileMention.data.codeContent)
          handler.streamDiffLinesToEditorWithFileRef(prompt, true, hasTerminal = false, callback = { allRefs ->
            refs += allRefs

            val referencesInfo = formatFileRefInfo(refs)
            botMsg.displayText = "$referencesInfo\n$displayMessage"
            botMsg.text = botMsg.displayText

            botMsg.status =  Status.finished
            updateMessage(conv, true, project, botMsg)
          })
        }
      }
    }

    val lastDisplayText = conv.messages[botMsg.parentId]?.text ?: botMsg.displayText
    updateConvTitle(lastDisplayText,conv)
  }

  /**
   * Returns 0-based start and end lines. Example: label "Foo.kt:10-20" gives (9, 19), and
   * "Foo.kt:0-0" is clamped to (0, 0). Without a colon the whole document is used, so a 5-line
   * document gives (0, 4) and an empty one (0, 0).
   */
  private fun getStartLineAndEndLine(fileMention: FileMention, document: Document): Pair<Int, Int> {
    var startLine: Int
    var endLine: Int
    // A label like "name:start-end" carries a 1-based line range; otherwise the whole document is used
    val hasLineRange = fileMention.data?.label?.contains(":") ?: false
    if (hasLineRange) {
      val lineRange = fileMention.data?.label?.split(":")?.get(1) ?: ""
      // The text after the first colon must be two integers joined by "-"; anything else makes
      // parseInt throw.
      startLine = Integer.parseInt(lineRange.split("-")[0]) - 1
      endLine = Integer.parseInt(lineRange.split("-")[1]) - 1

      startLine = maxOf(startLine, 0)
      endLine = maxOf(endLine, 0)
    } else {
      startLine = 0
      endLine = maxOf(document.lineCount - 1, 0)
    }

    return Pair(startLine, endLine)
  }

  /**
   * Builds a stream handler that writes generated code into newEditor while reading the source
   * range from editor. When writing ends, it opens oldFilePath and diffs it against newEditor's
   * text.
   */
  private fun generateVirtualFileWithDiffStreamHandler(
    editor: Editor,
    project: Project,
    newEditor: Editor,
    targetStartLine: Int? = null,
    startLine: Int,
    endLine: Int,
    oldFilePath: String,
  ): EditStreamHandler {
    // A fresh task id per handler ties the start lens to this run.
    val taskId = UUID.randomUUID().toString()

    val lensesService = LensesService.getInstance(project)

    // startLine and endLine must be valid line indices of editor's document, or these offset
    // lookups throw. The range spans from the start of startLine to the end of endLine.
    val expandedStartOffset = editor.document.getLineStartOffset(startLine)
    val expandedEndOffset = editor.document.getLineEndOffset(endLine)

    val handler = EditStreamHandler(
      initHandler = {
        lensesService.clearLenses(newEditor)
      },
      beginHandler = {

        val range = Range(expandedStartOffset, expandedEndOffset)

        if(targetStartLine != null && targetStartLine == 0) {
          // A target line of 0 means writing begins at the top of newEditor, so the lens is
          // anchored at offset 0 instead of at the source range.
          range.start = 0
          range.end = 0
        }

        val file = FileDocumentManager.getInstance().getFile(newEditor.document)

        if (file != null) {
          // The lens is shown only when newEditor's document is backed by a file.
          lensesService.updateLenses(
            newEditor,
            file.url,
            file,
            lensesService.generateInlineEditStartLense(range, taskId),
          )
        }
      },
      project = project,
      editor = newEditor,
      startLine = startLine,
      endLine = endLine,
      writeCommandHandler = {

      },
      afterWriteHandler = {
        try {
          lensesService.clearLenses(newEditor)
          // The diff is built later on the UI thread; the surrounding catch covers clearing the
          // lenses and scheduling this block.
          ApplicationManager.getApplication().invokeLater {
            val fileSystem = LocalFileSystem.getInstance()
            // oldFilePath is the existing test file on disk. Once the stream is written, this opens it and shows a diff
            // against the generated text in newEditor.
            val currentFile: VirtualFile = fileSystem.refreshAndFindFileByPath(oldFilePath) ?: return@invokeLater
            val descriptor = OpenFileDescriptor(project, currentFile)
            val editor = FileEditorManager.getInstance(project).openTextEditor(descriptor, true)
            if (editor != null) {
              val fileType: FileType = currentFile.fileType

              val document1 = editor.document
              // Left side is the live document of the opened test file; right side is a snapshot
              // of newEditor's text, typed with the test file's file type so both sides get the
              // same highlighting.
              val content1 = DiffContentFactory.getInstance().create(project, document1)

              val document2 = newEditor.document
              val content2 = DiffContentFactory.getInstance().create(project,
                document2.text,
                fileType
              )

              val diffRequest = SimpleDiffRequest(
                "Diff",
                content1,
                content2,
                "Original",
                "Modified"
              )

              DiffManager.getInstance().showDiff(project, diffRequest)
            } else {
              throw IllegalStateException("Failed to create or find file at $oldFilePath")
            }
          }
        } catch (e: Exception) {
          e.printStackTrace()
        }
      },
      filePath = editor.virtualFile.path,
      fileContent = editor.document.text,
      expandedStartOffset,
      expandedEndOffset,
      sourceEditor = editor,
      targetStartLine = targetStartLine,
    )
    return handler
  }

  /**
   * Builds the message list for the model and starts the request, storing its cancel function.
   * With no knowledge base the full history from currentNode is sent; with one, only the
   * knowledge-base system prompt and the user's text are sent.
   */
  private fun getRagAndCall(
    project: Project,
    payLoadText: String?,
    conv: Conversation,
    botMsg: ChatMessage,
    currentNode: String,
    llmClient: ChatClient,
    kbId: String? = null,
  ) {
    logger.debug("getRagAndCall begin")
    val startTime = System.currentTimeMillis()
    val model = conv.model

    // Knowledge-base use is counted only for remote models whose kbId matches a configured rag.
    if (payLoadText != null  && kbId != null && !conv.isLocal()) {
      val rag = CockpitConfiguration.getInstance().rags?.stream()?.filter { it.projectId == kbId }?.findAny()
      if (rag?.isPresent == true) {
        CoderiderTrackClient.recordCommandUsage("rag", model)
      }
    }

    logger.debug("getRagAndCall callbacks generate begin")
    /**
     * set text from chat bubble callbacks
     */
    val callbacks = RagCallbacks(botMsg, conv, project, startTime, payLoadText ?: "")
    try {
      /**
       * get messages from chat bubble, normally is text
       */
      logger.debug("getRagAndCall callbacks getLinearMessages ")
      // Throws when currentNode is not in the conversation; the catch below then aborts the reply.
      val messages = getLinearMessages(currentNode, conv.messages)
      /**
       * combine message to chat bubble into complete prompt , and get stopWords
       */
      logger.debug("getRagAndCall callbacks forgeChatPrompt ")
      val promptResult =
        forgeChatPrompt(
          messages, PrompterOpts(
            model, false
          )
        )
      val llmMessages = ArrayList<Message>()
      /**
       * if kbId is null, normal conversation
       */
      if (kbId == null) {
        // Blank history entries, such as the empty root, are dropped before mapping speakers to
        // roles.
        promptResult.completionMessages.stream().filter {
          Strings.isNotBlank(it.text)
        }.map {
          Message(
            role = speakerToRole(it.speaker), content = it.text!!
          )
        }.forEach(
          llmMessages::add
        )

      } else {/**
       * if kbId is not null, send the knowledge base system prompt with the user text
       */
        llmMessages.add(
          Message(
            role = Role.system,
            content = getPrompt("rag.system.text"),
          )
        )
        if (payLoadText != null) {
          llmMessages.add(
            Message(
              role = Role.user, content = payLoadText
            )
          )
        }
      }
      /**
       * the api call with complete prompt and stopWords, and the call back set to funcation 'callbacks'
       */
      val llmParam = CockpitConfiguration.getInstance().getLLMParam(model)

      // The provider gets the model name after the first "/", while modelWithModelType keeps the
      // full key. Example: "server/xyz" sends model "xyz".
      val param = ChatParameters(
        model = model.substringAfter("/"),
        messages = llmMessages,
        stopSequences = promptResult.stopWords,
        temperature = llmParam?.temperature?.toDouble(),
        modelWithModelType = model,
        kbId = kbId
      )
      logger.debug("getRagAndCall chat begin")
      requestCanceller = llmClient.chat(param, callbacks)
    } catch (e: Throwable ) {
      // On any failure the stored canceller is called, the reply is marked aborted and made the
      // current node, the status is reset to logged in and the error is rethrown as
      // CustomException.
      requestCanceller?.invoke()
      botMsg.status = Status.aborted
      updateMessage(conv = conv, storeConv = true, project = project, msg = botMsg, true)
      updateCodeRiderStatus(CodeRiderStatus.LOGGED_IN)
      updateConvTitle(payLoadText,conv)
      throw CustomException(e.message)
    }
  }

   /**
    * Maps a model prefix to a shared client; any prefix other than server or maas gets
    * localClient.
    */
   fun getLLMClient(platformKey: String): ChatClient {
     return when (platformKey) {
       "server" -> {
         serverClient
       }

       "maas" -> {
         maasClient
       }

       "local" -> {
         localClient
       }

       else -> localClient
     }
  }

  fun getDefaultClient(): ChatClient {
    return getLLMClient(CockpitConfiguration.getInstance().defaultModel.substringBefore("/"))
  }


  /**
   * Each call builds a new client: "server" gets an OpenAiClient when a maas chat model is set,
   * "maas" when a server chat model is set, and "local" when either is set; otherwise these get a
   * JettyClient. Any other prefix always gets an OpenAiClient.
   */
  fun getRemoteLLMClient(platformKey: String): ChatClient {
    return when (platformKey) {
      "server" -> {
        if(CockpitConfiguration.getInstance().state?.maasChatModel != null){
          OpenAiClient()
        }else JettyClient()
      }

      "maas" -> {
        if(CockpitConfiguration.getInstance().state?.serverChatModel != null){
          OpenAiClient()
        }else JettyClient()
      }
      "local"->{
        if(CockpitConfiguration.getInstance().state?.serverChatModel != null){
          return OpenAiClient()
        }
        if(CockpitConfiguration.getInstance().state?.maasChatModel != null){
          return OpenAiClient()
        }
        JettyClient()
      }
      else ->{return OpenAiClient()}
    }
  }

  private fun forgeRagPrompt(ragResult: RagResult): MutableList<Message> {
    return mutableListOf(
      Message(
        role = Role.system,
        content = getPrompt("rag.system.text")
      ),
      Message(
        role = Role.assistant, content = String.format(
          getPrompt("rag.assistant.text"), ragResult.ragContext
        )
      ),
      Message(
        role = Role.user, content = String.format(getPrompt("rag.human.text"), ragResult.question)
      )
    )
  }

  /**
   * Writes msg into conv (or the active conversation) under its id, refreshes its timestamp and
   * optionally makes it the tip. The webview is updated only when that conversation is the
   * project's active one, so replies to a replaced conversation are still saved but not shown.
   */
  internal fun updateMessage(
    conv: Conversation? = null,
    storeConv: Boolean? = false,
    project: Project,
    msg: ChatMessage,
    setAsCurrentNode: Boolean? = false,
  ) {
    val curConv = conv ?: getConversation(project)
    val conversation = getConversation(project)
    msg.msgId?.let { curConv.messages[it] = msg }
    msg.updatedAt = System.currentTimeMillis()
    if (setAsCurrentNode == true) {
      // Making a message the tip requires a non-null msgId, or this throws.
      curConv.currentNode = msg.msgId!!
    }
    getCockpitChatWindow(project)?.webView?.let {
      if (conversation.conversationId == curConv.conversationId) {
        sendToWebview(
          ChatMessages(
            messages = listOf(msg)
          ), it
        )
      }
    }
    if (storeConv == true) {
      ConversationStorage.getInstance().putConversation(
        curConv
      )
    }
  }

  /**
   * Walks from currentNode up through the parent messages and returns the chain
   * in order from the oldest message to currentNode.
   */

  private fun getLinearMessages(currentNode: String, messages: Map<String, ChatMessage>): List<ChatMessage> {
    // An empty tip means an empty conversation, so there is no history to send.
    if (currentNode.isEmpty()) {
      return ArrayList()
    }
    val reverseLinearMessages: MutableList<ChatMessage> = ArrayList()
    var currMsgId = currentNode
    while (true) {
      val msg = messages[currMsgId] ?: throw NoSuchElementException("No message found for id $currMsgId")
      if (msg.speaker == Speaker.system) {
        // The root is a system message with empty text, so it is left out; a system message with
        // null or non-empty text is kept.
        if (msg.text == null || msg.text!!.isNotEmpty()) {
          reverseLinearMessages.add(msg)
        }
        /**
         * Messages that are not system messages are always kept
         */
      } else {
        reverseLinearMessages.add(msg)
      }

      // The walk stops at the first blank or unknown parentId, so a broken link ends the history
      // there instead of throwing.
      if (Strings.isNotBlank(msg.parentId) && messages[msg.parentId] != null) {
        currMsgId = msg.parentId!!
      } else {
        break;
      }
    }
    return reverseLinearMessages.asReversed()
  }

  /**
   * Replaces the current node, normally the streaming reply, with an error reply under the same
   * parent, which insertMessage then makes the new tip.
   */
  fun insertError(project: Project, errorMsg: String) {
    val conv = getConversation(project)
    val botMsg = conv.messages[conv.currentNode]
    conv.messages.remove(conv.currentNode)
    val msg = ChatMessage(
      msgId = Ksuid.generate(),
      createdAt = System.currentTimeMillis(),
      speaker = Speaker.assistant,
      status = Status.error,
      error = errorMsg,
      text = "",
      parentId = botMsg?.parentId,
    )
    insertMessage(project, msg)
  }

  /**
   * Adds msg under its parent, makes it the tip, sends it with its parent and the new tip to the
   * webview and persists the conversation.
   */
  private fun insertMessage(project: Project, msg: ChatMessage) {
    if (Strings.isBlank(msg.msgId)) {
      throw Exception("ChatHandler: msgId is required by method insertMessage")
    }

    msg.updatedAt = System.currentTimeMillis()
    val conv = getConversation(project)

    // The root id is a fresh id only when currentNode is null.
    val rootId = conv.currentNode ?: Ksuid.generate()

    // Create root if there isn't one.
    if (Strings.isBlank(conv.currentNode)) {
      val rootMsg = ChatMessage(
        msgId = rootId,
        createdAt = 0L,
        speaker = Speaker.system,
        status = Status.finished,
        text = "",
      )

      rootMsg.msgId?.let { conv.messages.set(it, rootMsg) }

      if (Strings.isNotBlank(msg.parentId)) {
        throw Exception("ChatHandler: parentId is required by method insertMessage")
      }
      msg.parentId = rootMsg.msgId
    }

    var parent: ChatMessage? = null
    if (Strings.isNotBlank(msg.parentId)) {
      // A parentId that is not in the conversation throws before anything is changed.
      parent = conv.messages[msg.parentId] ?: throw Exception("ChatHandler: parent message with id ${msg.parentId} not found")
      if (parent.children == null) {
        parent.children = mutableListOf()
      }
      msg.msgId?.let { parent.children?.add(it) }
    }
    msg.msgId?.let { conv.messages[it] = msg }
    conv.updatedAt = System.currentTimeMillis()
    conv.currentNode = msg.msgId!!

    val msgs = mutableListOf(msg)
    // send parent together with msg to frontend
    if (parent != null) {
      // The parent is sent too so the page sees its updated children list.
      msgs.add(parent)
    }
    getCockpitChatWindow(project)?.webView?.let {
      sendToWebview(
        ChatMessages(
          messages = msgs
        ), it
      )
    }

    getCockpitChatWindow(project)?.webView?.let {
      sendToWebview(
        ChatCurrentNode(
          nodeId = msg.msgId!!
        ), it
      )
    }

    ConversationStorage.getInstance().putConversation(
      conv
    )
  }

  /**
   * Marks every streaming message aborted and persists each one, then cancels the stored request.
   * Returns false when no request is stored, though messages are still marked aborted in that
   * case.
   */
  fun cancelInflightRequests(project: Project): Boolean {
    val conv = getConversation(project)
    for (msg in conv.messages.values) {
      if (msg.status == Status.streaming) {
        msg.status = Status.aborted
        updateMessage(null, true, project, msg)
      }
    }
    if( requestCanceller == null ){
      return false
    }
    requestCanceller?.invoke()
    // Clearing the slot makes a second call return false instead of cancelling again.
    requestCanceller = null
    updateCodeRiderStatus(CodeRiderStatus.LOGGED_IN)
    return true
  }

  fun getChatConfig(conv: Conversation): ChatConfig {
    val model = conv.model
    val selectedRagsList = CockpitConfiguration.getInstance().selectedRags
    // Selected rags are converted to page select items; a null selection gives null rags.
    val selectedRags = selectedRagsList?.stream()?.map { e -> e.toRagSelectItem() }?.collect(Collectors.toList())
    return ChatConfig(
      model = model, models = listOf(""), availableModels = ChatModels.models(), rags = selectedRags
    )
  }

  /**
   * handle change model request from chat
   */
  @Synchronized
  fun handleChatChangeModel(project: Project, modelKey: String) {
    // Only the key is stored here; getConversation resolves it through getExistsChatModel on its
    // next call.
    val conv = getConversation(project)
    conv.model = modelKey
    ConversationStorage.getInstance().putConversation(
      conv
    )
  }

  /**
   * Generates a new version of the response from AI.
   * If inPlace is set to true, it updates an existing message in the conversation,
   * otherwise it creates and inserts a new bot message.
   *
   * @param project The current project in the JetBrains IDE.
   * @param msgId The ID of the message to be regenerated.
   * @param inPlace If true, updates existing bot message, else creates a new one.
   */
  fun handleChatRegenerate(project: Project, msgId: String, inPlace: Boolean) {
    val conv = getConversation(project)

    val originMsg = conv.messages[msgId]
    val parentId = originMsg?.parentId
    // The parent is the human message the original reply answered; its text and knowledge base id
    // are reused for the new request.
    val parent = conv.messages[parentId]

    val botMsg = ChatMessage(
      msgId = Ksuid.generate(),
      createdAt = System.currentTimeMillis(),
      speaker = Speaker.assistant,
      status = Status.streaming,
      parentId = parentId,
      text = "",
      commandType = originMsg?.commandType,
    )
    if (inPlace) {
      // In place, the new reply only enters the message map and becomes the tip; it is not added
      // to the parent's children. Otherwise insertMessage links it as a sibling of the original
      // reply.
      updateMessage(conv, true, project, botMsg, true)
    } else {
      insertMessage(project, botMsg)
    }

    val llmClient = getLLMClient(conv.model.substringBefore("/"))
    // History is walked from the parent, so the original reply is not in the new prompt. parentId
    // must be non-null, so an unknown msgId throws here after the new reply was already added.
    getRagAndCall(project,parent?.text,conv,botMsg,parentId!!,llmClient,parent?.kbProjectId)

    originMsg?.commandType?.let {
      TrackService.codeBlockCommandUsage(conv.model, it, "regenerate")
    }
  }

  /**
   * handle switch client and regenerate request from chat.
   * The client here is determined based on the selection order
   */
  fun handleChatRegenerateSwitchClient(project: Project, msgId: String, inPlace: Boolean) {
    val conv = getConversation(project)
    val originMsg = conv.messages[msgId]

    val botMsg = ChatMessage(
      msgId = Ksuid.generate(),
      createdAt = System.currentTimeMillis(),
      speaker = Speaker.assistant,
      status = Status.streaming,
      parentId = originMsg?.parentId,
      text = "",
      commandType = originMsg?.commandType,
    )
    if (inPlace) {
      updateMessage(conv, true, project, botMsg, true)
    } else {
      insertMessage(project, botMsg)
    }

    val parentId = originMsg?.parentId
    val parent = conv.messages[parentId]
    // Uses a client from getRemoteLLMClient instead of the shared one for the model's prefix;
    // everything else matches handleChatRegenerate.
    val llmClient = getRemoteLLMClient(conv.model.substringBefore("/"))
    getRagAndCall(project, parent?.text,conv,botMsg,parentId!!,llmClient,parent?.kbProjectId)
    originMsg?.commandType?.let {
      TrackService.codeBlockCommandUsage(conv.model, it, "regenerate")
    }
  }

  /**
   * Removes the given bot message and its parent user message from the conversation
   * and moves the current node back to the parent of that user message.
   * @param project The current project in the JetBrains IDE.
   * @param msgId The ID of the message to be cleared context in current conversation.
   */
  fun chatClearContext(project: Project, msgId: String) {
    val conv = getConversation(project)
    val robotNode = conv.messages[msgId]
    val currentNodeId = robotNode?.parentId
    val userNode = conv.messages[currentNodeId]
    conv.messages.remove(msgId)
    userNode?.let {
      if (it.msgId != null) {
        conv.messages.remove(it.msgId)
      }
    }
    // When the user node is missing, only the bot message is removed and the tip stays where it
    // was.
    userNode?.let { conv.currentNode = it.parentId }
    setConversation(conv = conv, project = project)
    val conversationReq = ConversationReq(
      conversation = conv
    )
    getCockpitChatWindow(project)?.webView?.let {
      sendToWebview(
        conversationReq, it
      )
    }
    // The trimmed conversation is persisted last, after the webview has been sent the trimmed
    // tree.
    ConversationStorage.getInstance().putConversation(
      conv
    )
  }
}
