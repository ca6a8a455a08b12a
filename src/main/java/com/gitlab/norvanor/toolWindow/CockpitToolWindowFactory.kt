/*
 * Builds the per-project content of the CodeRider tool window and swaps it between a login page
 * and a chat window, based on whether the configuration still needs a login.
 * createToolWindowContent records each project's ToolWindow and publishes this factory through the
 * top-level variable, so needLogin and loginSuccess must run after it to find a window to fill.
 * Both methods queue their UI changes with invokeLater. The chat windows sit in a top-level map
 * shared with other code, while login windows stay on the factory. A successful login also starts
 * a repeating Swing timer that hands usage recording to the IO coroutine scope.
 */
package com.gitlab.norvanor.toolWindow

import com.gitlab.norvanor.CodeRiderPluginStartupActivity
import com.gitlab.norvanor.auth.LoginPluginWindow
import com.gitlab.norvanor.config.CockpitConfiguration
import com.gitlab.norvanor.factories.updateCodeRiderStatus
import com.gitlab.norvanor.services.CockpitChatWindow
import com.gitlab.norvanor.services.CodeRiderStatus
import com.gitlab.norvanor.services.TrackService
import com.gitlab.norvanor.services.initConfiguration
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.invokeLater
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.wm.IdeFrame
import com.intellij.openapi.wm.ToolWindow
import com.intellij.openapi.wm.ToolWindowFactory
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.openapi.wm.WindowManager
import com.intellij.openapi.wm.ex.ToolWindowManagerListener
import com.intellij.ui.content.ContentFactory
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.awt.event.ActionListener
import java.util.concurrent.ConcurrentHashMap
import javax.swing.Timer

class CockpitToolWindowFactory : ToolWindowFactory, DumbAware {

    /**
     * Filled only by createToolWindowContent; needLogin and loginSuccess change nothing on screen
     * for a project missing here.
     */
    val toolWindows = ConcurrentHashMap<Project, ToolWindow>()

    var loginWindows = ConcurrentHashMap<Project, LoginPluginWindow>()

    /**
     * Background scope on the Default dispatcher, so reloads started by syncSettingsToBrowser do
     * not run on the calling thread.
     */
    private val coroutineScope = CoroutineScope(Dispatchers.Default)

    var trackTimer: Timer? = null

    fun getToolWindow(project: Project) = toolWindows[project]

    private fun launchInScope(block: suspend CoroutineScope.() -> Unit) {
        coroutineScope.launch(block = block)
    }

    /**
     * 同步设置到browser
     */
    fun syncSettingsToBrowser() {
        launchInScope {
            // Reloads the login and chat windows of every project, not only the current one.
            loginWindows.values.forEach(LoginPluginWindow::reload)
            cockpitChatWindows.values.forEach(CockpitChatWindow::reload)
        }
    }

    /**
     * 添加标题栏自定义动作
     */
    private fun createTitleActions(titleActions: MutableList<in AnAction>) {
        val chatWindowAction = ActionManager.getInstance()
            .getAction("CockpitChatGroup")
        // If the CockpitChatGroup action is not registered, the title bar simply gets no button.
        if (chatWindowAction != null) titleActions.add(chatWindowAction)
    }

    override fun createToolWindowContent(proj: Project, toolWindow: ToolWindow) {
        // The top-level reference ends up pointing at whichever factory instance last created
        // content.
        cockpitToolWindowFactory = this
        toolWindows[proj] = toolWindow

        if (CockpitConfiguration.getInstance().needLogin()) {
            needLogin(proj)
        } else {
            loginSuccess(proj)
            getCockpitChatWindow(proj)?.reload()
        }

        // Every show of the CodeRider window re-checks the login; a logged-in project gets a chat
        // window only where it has none yet.
        proj.messageBus.connect().subscribe(ToolWindowManagerListener.TOPIC, object : ToolWindowManagerListener {
            override fun toolWindowShown(toolWindow: ToolWindow) {
                if (toolWindow.id == "CodeRider") {
                    invokeLater {
                        if (CockpitConfiguration.getInstance().needLogin()) {
                            loginWindows.values.forEach(LoginPluginWindow::reload)
                        } else if (getCockpitChatWindow(proj) == null) {
                            loginSuccess(proj)
                        }
                    }
                }
            }
        })
    }

    fun loginSuccess(project: Project) {
        // 重置登录窗口
        loginWindows = ConcurrentHashMap()

        invokeLater {
            // 确保在 UI 线程上执行
            val cockpitChatWindow = CockpitChatWindow(project)
            cockpitChatWindows[project] = cockpitChatWindow
            Disposer.register(project, cockpitChatWindow)

            val toolWindow = toolWindows[project]
            toolWindow?.contentManager?.also {
                // Passing true disposes the old contents, such as the login page, as they are
                // removed.
                it.removeAllContents(true)
                val tabContent = ContentFactory.getInstance().createContent(cockpitChatWindow.getContentPane(), null, false)
                it.addContent(tabContent)
                it.setSelectedContent(tabContent)
                // Activating with a callback moves keyboard focus into the chat pane once the
                // window is shown.
                toolWindow.activate({ cockpitChatWindow.getContentPane().requestFocusInWindow() }, true)
            }

            // 初始化配置
            initConfiguration()

            // 添加标题栏按钮组
            toolWindow?.setTitleActions(mutableListOf<AnAction>().also(::createTitleActions))

            // 启动定时记录插件使用任务
            startTrackTimer()

            updateCodeRiderStatus(CodeRiderStatus.LOGGED_IN)
        }

        // Runs on the calling thread without waiting for the queued UI block above.
        CodeRiderPluginStartupActivity().afterLoginSuccess(project)
    }

    private fun startTrackTimer() {
        val interval = 600

        val taskPerformer = ActionListener {
            // The timer calls back on the Swing thread, so the recording is moved to the IO scope
            // to keep the UI responsive.
            launchInIOScope {
                TrackService.usePluginRecord(interval)
            }
        }

        // The interval of 600 becomes 600000 ms, so the timer fires every ten minutes and keeps
        // repeating until stopped.
        val ms = interval * 1000

        // Stop any earlier timer first: loginSuccess runs again on every login and on each show
        // with no chat window, and without this each run would leave one more timer recording usage.
        trackTimer?.stop()
        trackTimer = Timer(ms, taskPerformer)
        trackTimer?.start()
    }

    fun needLogin(project: Project?) {
        if (project != null) {
            showToolsWindows(project)

            // The login window is built right away but only placed in the tool window later on the
            // UI thread.
            loginWindows[project] = LoginPluginWindow(project)
            // Disposing the chat window is what lets the show listener build a new one after the
            // next login.
            cockpitChatWindows.remove(project)?.let(Disposer::dispose)

            val toolWindow = toolWindows[project]

            // The tool window is read before the UI block is queued. The login window is read
            // inside the block, so a loginSuccess that replaced the map in between leaves no login
            // page added.
            ApplicationManager.getApplication().invokeLater {
                if (toolWindow != null) {
                    toolWindow.contentManager.also {
                        // 显示登录页
                        it.removeAllContents(true)

                        loginWindows[project]?.let { loginPluginWindow ->
                            val tabContent = ContentFactory.getInstance().createContent(loginPluginWindow.getContentPane(), null, false)
                            it.addContent(tabContent)
                            it.setSelectedContent(tabContent)

                            toolWindow.setTitleActions(emptyList())
                        }
                    }
                }
            }
        }

        // Logout handling runs for any non-null project, whether or not it had a tool window.
        if(project != null) CodeRiderPluginStartupActivity().afterLogout(project)
    }
}

var cockpitToolWindowFactory: CockpitToolWindowFactory? = null

/**
 * Top-level so other code can reach a project's chat window without holding the factory.
 */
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
 * Prefers the project of the focused IDE frame, which can itself be null. Otherwise it falls back
 * to the first open project, or null when none are open.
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
    // Only shows the window in each open project; the login content itself comes from needLogin.
    for (project in projects) {
        val toolWindowManager = ToolWindowManager.getInstance(project)
        val toolWindow: ToolWindow? = toolWindowManager.getToolWindow("CodeRider")
        toolWindow?.show()
    }
}
