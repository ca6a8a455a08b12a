/*
 * Turns the change shown in the active diff viewer into a code-review prompt for the chat.
 * actionPerformed reads the viewer's diff request. A local change-list request is matched to a VCS
 * change, and that change's before and after paths go to submitDiffReviewChat. A two-sided simple
 * request is treated as a deletion or an addition, or else both texts go to
 * submitVirtualReviewChat. Both submit methods run on a pooled thread and first cancel in-flight
 * chat requests. They then record usage and send a "preview" payload whose parent is the
 * conversation's current node.
 */
package com.gitlab.norvanor.actions

import com.gitlab.norvanor.chat.ChatHandler
import com.gitlab.norvanor.common.ChatPayload
import com.gitlab.norvanor.common.getMessage
import com.gitlab.norvanor.config.CockpitConfiguration
import com.gitlab.norvanor.services.CoderiderTrackClient
import com.gitlab.norvanor.toolWindow.WarningDialog
import com.gitlab.norvanor.utils.getDiffByPathAndContent
import com.gitlab.norvanor.utils.getGitDiff
import com.intellij.diff.contents.DocumentContentBase
import com.intellij.diff.contents.FileDocumentContentImpl
import com.intellij.diff.requests.SimpleDiffRequest
import com.intellij.diff.tools.util.DiffDataKeys
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.openapi.project.Project
import com.intellij.openapi.vcs.changes.ChangeListManager
import com.intellij.openapi.vcs.changes.actions.diff.lst.LocalChangeListDiffRequest
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.wm.ToolWindowManager

class GeneratePreviewAction : DumbAwareAction() {
    override fun update(e: AnActionEvent) {
        // The action is hidden and disabled whenever the configuration still requires a login.
        e.presentation.isEnabledAndVisible = !CockpitConfiguration.getInstance().needLogin()
    }

    override fun getActionUpdateThread(): ActionUpdateThread {
        // With BGT, update runs off the event thread, so it does nothing but the configuration
        // check.
        return ActionUpdateThread.BGT
    }

    override fun actionPerformed(event: AnActionEvent) {
        val project = event.project ?: return
        val toolWindowManager = ToolWindowManager.getInstance(project)
        // The tool window is brought forward before any request is inspected, so it opens even
        // when nothing ends up being submitted.
        val toolWindow = toolWindowManager.getToolWindow("CodeRider")
        toolWindow?.let {
            if (!it.isVisible) {
                it.activate(null)
            }
        }

        val dataContext = event.dataContext
        // If the request is missing or of another type, neither branch below matches and nothing
        // is sent.
        val req = dataContext.getData(DiffDataKeys.DIFF_REQUEST);
        if (req is LocalChangeListDiffRequest) {
            val filePath = req.virtualFile.path
            val changeListManager = ChangeListManager.getInstance(project)
            val changes = changeListManager.allChanges
            // A change matches on either side, so a moved file is found by its old or new path; if
            // no change matches, nothing is submitted.
            changes.firstOrNull {
                it.beforeRevision?.file?.path == filePath || it.afterRevision?.file?.path == filePath
            }?.let { change ->
                val beforePath = change.beforeRevision?.file?.path
                // One of these paths is null for an added or deleted file, and
                // submitDiffReviewChat picks its branch from which side is null.
                val afterPath = change.afterRevision?.file?.path
                submitDiffReviewChat(project, beforePath, afterPath)
            }
        } else if(req is SimpleDiffRequest ) {
            // Expects a two-sided request, with index 0 as the before side and index 1 as the
            // after side.
            val beforeContent = req.contents[0]

            val afterContent = req.contents[1]

            // A file-backed before side against a side with no text is treated as a deletion, a
            // file-backed after side against no text as a new file. Otherwise both texts are
            // diffed in memory.
            if (beforeContent is FileDocumentContentImpl && afterContent !is DocumentContentBase) {
                submitDiffReviewChat(project, beforeContent.file.path, null)
            } else if (afterContent is FileDocumentContentImpl && beforeContent !is DocumentContentBase) {
                submitDiffReviewChat(project, null, afterContent.file.path)
            } else try {
                // If either side is not document content, the cast throws and the warning dialog
                // below is shown instead of a review.
                val beforeText = (beforeContent as DocumentContentBase).document.text
                val afterText = (afterContent as DocumentContentBase).document.text
                submitVirtualReviewChat(project, "Base", "Current", beforeText, afterText)
            } catch (e: Throwable) {
                WarningDialog.showWarningMessage(getMessage("review.warning"))
            }
        }
    }

    /**
     * Branches on which paths are present. With both, it sends a git diff between them. With only
     * a before path, it sends a deletion prompt built from that file's bytes. With only an after
     * path, it sends a new-file prompt. With neither, it sends nothing.
     */
    fun submitDiffReviewChat(project: Project, beforePath:String?, afterPath:String?){
        ApplicationManager.getApplication().executeOnPooledThread {
            // Cancelling comes before the conversation is read, so the new prompt is attached to
            // whatever node is current afterwards.
            ChatHandler.cancelInflightRequests(project)
            if (beforePath != null && afterPath != null) {
                val gitDiff =  getGitDiff(project, beforePath, afterPath)

                // The whole diff text is embedded in the prompt, with no truncation here.
                val question = "我现在有这些变化$gitDiff，麻烦帮我review一下"
                val conv = ChatHandler.getConversation(project)
                // Usage is tagged with the conversation's current model and recorded before the
                // payload is submitted.
                CoderiderTrackClient.recordCommandUsage("chat", conv.model)
                ChatHandler.handleChatSubmit(
                    project, ChatPayload(
                        parentId = conv.currentNode,
                        text = question,
                        commandType = "preview",
                    )
                )
            } else if (beforePath != null) {
                val beforeFile = LocalFileSystem.getInstance().findFileByPath(beforePath);
                // If the path no longer resolves, the prompt is still sent, with an empty body.
                val original = beforeFile?.contentsToByteArray() ?: byteArrayOf();
                // String(ByteArray) decodes with the platform default charset.
                val originalContent = String(original);
                val question = "我现在删除了${originalContent}，麻烦帮我review一下"
                val conv = ChatHandler.getConversation(project)
                CoderiderTrackClient.recordCommandUsage("chat", conv.model)
                ChatHandler.handleChatSubmit(
                    project, ChatPayload(
                        parentId = conv.currentNode,
                        text = question,
                        commandType = "preview",
                    )
                )
            } else if (afterPath != null) {
                // Unlike the deletion branch, a new file that cannot be found stops the task
                // without sending anything.
                val afterFile = LocalFileSystem.getInstance().findFileByPath(afterPath) ?: return@executeOnPooledThread;

                val current = afterFile.contentsToByteArray() ?: return@executeOnPooledThread;
                val currentContent = String(current);
                val question = "我现在新增了文件${currentContent}，麻烦帮我review一下"
                val conv = ChatHandler.getConversation(project)
                CoderiderTrackClient.recordCommandUsage("chat", conv.model)
                ChatHandler.handleChatSubmit(
                    project, ChatPayload(
                        parentId = conv.currentNode,
                        text = question,
                        commandType = "preview",
                    )
                )
            }
        }
    }

    /**
     * "Base" and "Current" arrive here as the two path labels for a diff built from in-memory
     * texts rather than files on disk.
     */
    fun submitVirtualReviewChat(project: Project, beforePath:String, afterPath:String, beforeContent:String, afterContent:String) {
        ApplicationManager.getApplication().executeOnPooledThread {
            ChatHandler.cancelInflightRequests(project)
            try {
                // Any exception from building the diff or submitting it is caught below, and the
                // task ends without a message.
                val gitDiff = getDiffByPathAndContent(project, beforePath, afterPath, beforeContent, afterContent)

                val question = "我现在有这些变化$gitDiff，麻烦帮我review一下"
                val conv = ChatHandler.getConversation(project)
                CoderiderTrackClient.recordCommandUsage("chat", conv.model)
                ChatHandler.handleChatSubmit(
                    project, ChatPayload(
                        parentId = conv.currentNode,
                        text = question,
                        commandType = "preview",
                    )
                )
            } catch (e: Throwable) {

            }
        }
    }
}
