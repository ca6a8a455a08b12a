@file:JvmName("CockpitToolWindowFactoryKt")

package com.gitlab.norvanor.toolWindow

import com.gitlab.norvanor.services.CockpitChatWindow
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.wm.IdeFrame
import com.intellij.openapi.wm.ToolWindow
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.openapi.wm.WindowManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.util.concurrent.ConcurrentHashMap

/**
 * This is set by createToolWindowContent and stays null until some tool window content has been
 * created.
 */
var cockpitToolWindowFactory: CockpitToolWindowFactory? = null

val cockpitChatWindows = ConcurrentHashMap<Project, CockpitChatWindow>()

private val ioCoroutineScope = CoroutineScope(Dispatchers.IO)

/**
 * 获取项目对应的聊天窗口。
 */
fun getCockpitChatWindow(project: Project): CockpitChatWindow? = cockpitChatWindows[project]

val cockpitChatWindowValues: Collection<CockpitChatWindow>
    get() = cockpitChatWindows.values

/**
 * 获取当前所有已开启的项目
 */
val projects: Array<Project>
    get() = ProjectManager.getInstance().openProjects

/**
 * When focus is outside an IDE frame, this falls back to the first open project, which may not be
 * the one in use. It returns null when no project is open.
 */
val currentProject: Project? get() {
    // 获取当前激活的窗口
    val focusedWindow = WindowManager.getInstance().mostRecentFocusedWindow
    // 如果当前窗口是 IdeFrame，则可以获取打开的项目
    return if (focusedWindow is IdeFrame) {
        focusedWindow.project
    } else {
        // 否则获取打开的项目列表中的第一个项目
        ProjectManager.getInstance().openProjects.firstOrNull()
    }
}

fun getIoCoroutineScope() = ioCoroutineScope

fun launchInIOScope(block: suspend CoroutineScope.() -> Unit) {
    ioCoroutineScope.launch(block = block)
}

/**
 * 显示工具窗口
 */
fun showToolsWindows(project: Project) {
    val toolWindowManager = ToolWindowManager.getInstance(project)
    val toolWindow = toolWindowManager.getToolWindow("CodeRider")
    // Only a hidden window is activated, so a visible one keeps its current state.
    if (toolWindow != null && !toolWindow.isVisible) {
        toolWindow.activate(null)
    }
}

/**
 * 显示登录窗口
 */
fun showLoginWindow() {
    for (project in projects) {
        val toolWindowManager = ToolWindowManager.getInstance(project)
        val toolWindow: ToolWindow? = toolWindowManager.getToolWindow("CodeRider")
        // This shows the window in every open project, not only the focused one.
        toolWindow?.show()
    }
}
