// The start: does the IDE's part for the plugin. It reads META-INF/plugin.xml, registers and creates what it declares,
// opens the project folder named on the command line, runs the startup activities, builds the tool window and the
// status bar widgets, then runs typed commands from standard input, one per line, and prints what the plugin did.
package start

import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.ActionPromoter
import com.intellij.openapi.keymap.KeymapUtil
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.editor.colors.EditorFontType
import com.intellij.openapi.editor.event.EditorMouseEvent
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.options.Configurable
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.psi.PsiManager
import com.intellij.ui.jcef.JBCefBrowserBase
import com.intellij.diff.DiffContentFactory
import com.intellij.diff.contents.DiffContent
import com.intellij.diff.requests.DiffRequest
import com.intellij.diff.requests.SimpleDiffRequest
import com.intellij.openapi.vcs.changes.ChangeListManager
import com.intellij.openapi.vcs.changes.actions.diff.lst.LocalChangeListDiffRequest
import com.intellij.openapi.vcs.ui.CommitMessage
import javax.swing.JComponent
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.project.Project
import com.intellij.openapi.startup.ProjectActivity
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.wm.StatusBarWidgetFactory
import com.intellij.openapi.wm.ToolWindowFactory
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.openapi.wm.WindowManager
import com.intellij.util.messages.Topic
import kotlinx.coroutines.runBlocking
import com.intellij.ide.ui.LafManagerListener
import com.intellij.openapi.editor.colors.EditorColorsManager
import com.intellij.openapi.wm.StatusBarWidget
import java.awt.Component
import javax.swing.AbstractButton
import javax.swing.JButton
import javax.swing.JCheckBox
import javax.swing.JTree
import javax.swing.JComboBox
import javax.swing.JLabel
import javax.swing.JSpinner
import javax.swing.border.TitledBorder
import org.w3c.dom.Element
import java.awt.event.MouseEvent
import java.io.File
import java.lang.reflect.InvocationTargetException
import javax.swing.SwingUtilities
import javax.xml.parsers.DocumentBuilderFactory
import kotlin.system.exitProcess

private val projectServices = LinkedHashMap<String, String>()
private val projectListeners = ArrayList<Element>()
private val startupActivities = ArrayList<String>()
private val toolWindows = ArrayList<Element>()
private val widgetFactories = ArrayList<String>()
private val actionIds = ArrayList<String>()

/** Settings pages from plugin.xml: display name to class name (created when opened). */
val configurables = LinkedHashMap<String, String>()

fun main(args: Array<String>) {
    val project = start(File(args.firstOrNull() ?: ".").canonicalFile)
    val input = System.`in`.bufferedReader()
    while (true) command(project, input.readLine()?.trim() ?: break)
    quit(project)
}

/** Does the IDE's part up to the first command: plugin.xml, the project, startup activities, tool windows, widgets. */
fun start(folder: File): HostProject {
    answerDialogs()
    readPluginXml()
    val project = HostProject(folder)
    println("start: opened project ${project.getName()} at ${project.getBasePath()}")
    project.declared.putAll(projectServices)
    projectListeners.forEach { subscribe(it, project) }
    // In the IDE a ProjectActivity runs in a background coroutine once the project has opened.
    // Here each one runs to completion in turn on the calling thread, before any tool window or
    // status bar widget is built.
    for (name in startupActivities) {
        val activity = create(name, "startup activity", project) as? ProjectActivity ?: continue
        guard("startup activity $name") {
            runBlocking { activity.execute(project) }
            println("start: ran startup activity $name")
        }
    }
    for (element in toolWindows) {
        val id = element.getAttribute("id")
        val factory = create(element.getAttribute("factoryClass"), "tool window factory", null) as? ToolWindowFactory ?: continue
        onEdt("tool window $id") {
            ToolWindowManager.getInstance(project).registerToolWindow(id, factory) // also has the factory fill it
            println("start: built tool window $id")
        }
    }
    for (name in widgetFactories) {
        val factory = create(name, "status bar widget factory", null) as? StatusBarWidgetFactory ?: continue
        onEdt("status bar widget ${factory.getId()}") {
            WindowManager.getInstance().getStatusBar(project).addWidget(factory.createWidget(project))
            println("start: added status bar widget ${factory.getId()}")
        }
    }
    println("start: ready")
    return project
}

/** Runs one typed command. */
fun command(project: HostProject, line: String) {
    if (line.isEmpty()) return
    println("command: $line")
    val word = line.substringBefore(' ')
    val rest = line.substringAfter(' ', "")
    guard(line) {
        when (word) {
            "quit" -> quit(project)
            "wait" -> Thread.sleep(rest.toLong())
            "state" -> printState(project)
            "open" -> onEdt(line) {
                val file = LocalFileSystem.getInstance().findFileByPath(File(project.getBasePath(), rest).canonicalPath)
                FileEditorManager.getInstance(project).openFile(file!!, true)
                println("start: opened ${file.path}")
            }
            "caret" -> onEdt(line) { editor(project).caretModel.moveToOffset(rest.toInt()) }
            "select" -> onEdt(line) {
                val (start, end) = rest.split(' ').map { it.toInt() }
                editor(project).selectionModel.setSelection(start, end)
            }
            "type" -> onEdt(line) {
                val editor = editor(project)
                val text = rest.replace("\\n", "\n").replace("\\t", "\t")
                val offset = editor.caretModel.offset
                // Unlike typing in the IDE, the text goes straight into the document in one write
                // command, so no typed-action handler, auto-popup or brace pairing sees it. The
                // caret is then moved past the inserted text by hand.
                WriteCommandAction.runWriteCommandAction(project) { editor.document.insertString(offset, text) }
                editor.caretModel.moveToOffset(offset + text.length)
            }
            "action" -> onEdt(line) {
                val action = ActionManager.getInstance().getAction(rest) ?: error("no action $rest")
                if (!perform(project, action)) println("start: action $rest is disabled")
            }
            "key" -> onEdt(line) {
                val ids = KeymapUtil.firstKeystrokes.filterValues { it == rest }.keys.sorted()
                val byAction = ids.associateBy { ActionManager.getInstance().getAction(it) }
                val ordered = Host.extensions["actionPromoter"].orEmpty()
                    .fold(byAction.keys.toList()) { list, promoter -> (promoter as ActionPromoter).promote(list, dataContext(project)) ?: list }
                println("start: key $rest goes to ${ordered.map { byAction[it] }}, performed ${ordered.firstOrNull { perform(project, it) }?.let { byAction[it] }}")
            }
            "page" -> {
                val answer = browser(project).deliverPageMessage(rest)
                if (answer != null) println("start: page got answer $answer")
            }
            "answer" -> Host.dialogAnswers.add(rest)
            "tab" -> tabBrowser(project)!!.deliverPageMessage(rest)
            "commit" -> onEdt(line) {
                // No commit dialog window opens, unlike in the IDE. The new CommitMessage only
                // becomes what the data context hands out as COMMIT_MESSAGE_CONTROL, and the
                // changes are printed rather than shown in a list.
                commitMessage = CommitMessage()
                ChangeListManager.getInstance(project).allChanges.forEach { println("start: commit dialog has ${it.type} ${(it.afterRevision ?: it.beforeRevision).file.path}") }
            }
            "diff" -> onEdt(line) {
                val paths = rest.split(' ')
                fun side(path: String) = if (path == "-") object : DiffContent {}
                    else if (path.startsWith("file:")) DiffContentFactory.getInstance().create(project, FileDocumentManager.getInstance()
                        .getDocument(LocalFileSystem.getInstance().findFileByPath(File(project.getBasePath(), path.removePrefix("file:")).canonicalPath)!!)!!)
                    else DiffContentFactory.getInstance().create(project, File(project.getBasePath(), path).readText(), null)
                // No diff window opens here, unlike in the IDE. The request is only kept so that
                // the data context can hand it out as diff_request.
                diffRequest = if (paths.size == 1) LocalChangeListDiffRequest(LocalFileSystem.getInstance().findFileByPath(File(project.getBasePath(), rest).canonicalPath)!!)
                    else SimpleDiffRequest(rest, side(paths[0]), side(paths[1]), paths[0], paths[1])
                println("start: opened diff viewer ${diffRequest!!.title}")
            }
            "click" -> onEdt(line) { click(editor(project) as EditorImpl, rest.substringBefore(' ').toInt(), rest.substringAfter(' ', "")) }
            "settings" -> onEdt(line) {
                // The IDE's settings dialog calls reset() on a page right after createComponent.
                // Here the first registered page is shown as created, with no reset(), and apply()
                // runs whatever isModified says.
                val page = Class.forName(configurables.values.first()).getDeclaredConstructor().newInstance() as Configurable
                val controls = controls(page.createComponent())
                println("start: settings page shows ${controls.mapValues { value(it.value) }} modified=${page.isModified}")
                for (pair in rest.split(" ; ").filter { "=" in it }) setValue(controls.getValue(pair.substringBefore("=")), pair.substringAfter("="))
                if (rest.isNotEmpty()) println("start: settings page now ${controls.mapValues { value(it.value) }} modified=${page.isModified}")
                page.apply()
                println("start: applied settings page ${page.displayName}")
            }
            "widget" -> onEdt(line) {
                val widget = WindowManager.getInstance().getStatusBar(project).getWidget(rest)
                (widget.presentation as StatusBarWidget.MultipleTextValuesPresentation).popup!!.show(null)
            }
            "toolwindow" -> onEdt(line) {
                val window = ToolWindowManager.getInstance(project).getToolWindow(rest.substringAfter(' '))!!
                if (rest.startsWith("hide")) window.hide() else window.show()
            }
            "laf" -> onEdt(line) {
                EditorColorsManager.getInstance().globalScheme.defaultBackground = java.awt.Color.decode(rest)
                // Only the editor scheme's default background changes and no look and feel is
                // switched. Listeners get null as the LafManager argument, where the IDE passes
                // its LafManager.
                HostApplication.getMessageBus().syncPublisher(LafManagerListener.TOPIC).lookAndFeelChanged(null)
            }
            else -> println("start: unknown command $word")
        }
    }
}

private fun printState(project: HostProject) {
    println("state: project ${project.getName()} at ${project.getBasePath()}")
    for (c in listOf(HostApplication, project)) println("state: services of $c ${synchronized(c) { c.services.values.map { it.javaClass.name } }}")
    for (id in toolWindows.map { it.getAttribute("id") }) {
        val window = ToolWindowManager.getInstance(project).getToolWindow(id) ?: continue
        println("state: tool window $id visible=${window.isVisible} contents=${window.contentManager.contents.size}")
    }
    println("state: status bar ${WindowManager.getInstance().getStatusBar(project).widgetTexts}")
    println("state: actions $actionIds")
    FileEditorManager.getInstance(project).selectedTextEditor?.let { editor ->
        println("state: editor ${FileDocumentManager.getInstance().getFile(editor.document)?.path} caret=${editor.caretModel.offset}")
        println("state: text <<${editor.document.text}>>")
        val end = editor.document.textLength
        val inlays = editor.inlayModel.run { getInlineElementsInRange(0, end) + getBlockElementsInRange(0, end) + getAfterLineEndElementsInRange(0, end) }
        inlays.forEach { println("state: inlay at ${it.offset} ${it.renderer.javaClass.simpleName} ${shown(it.renderer)}") }
    }
    commitMessage?.let { println("state: commit message <<${it.comment}>>") }
    tabBrowser(project)?.cefBrowser?.executedJavaScript?.let { sent ->
        println("state: tab ${FileEditorManager.getInstance(project).selectedEditor?.file?.name} of ${FileEditorManager.getInstance(project).openFiles.map { it.name }}")
        val taken = sent.toList() // what arrives while printing stays for the next state
        taken.forEach { println("state: tab received $it") }
        sent.subList(0, taken.size).clear()
    }
    val browser = runCatching { browser(project) }.getOrNull()
    browser?.cefBrowser?.executedJavaScript?.let { sent ->
        val taken = sent.toList() // what arrives while printing stays for the next state
        taken.forEach { println("state: page received $it") }
        sent.subList(0, taken.size).clear()
    }
    println("state: settings pages ${configurables.keys}")
}

private fun editor(project: Project) = FileEditorManager.getInstance(project).selectedTextEditor ?: error("no editor open")

/** The browser behind the CodeRider tool window's selected tab. */
private fun browser(project: Project): JBCefBrowserBase {
    val content = ToolWindowManager.getInstance(project).getToolWindow("CodeRider")!!.contentManager.selectedContent!!
    return content.component.getClientProperty(JBCefBrowserBase::class.java) as JBCefBrowserBase
}

/** The web page of the selected editor tab, where it shows one (a GitLab issue or merge request). */
private fun tabBrowser(project: Project) = FileEditorManager.getInstance(project).selectedEditor?.component?.components
    ?.firstNotNullOfOrNull { (it as? JComponent)?.getClientProperty(JBCefBrowserBase::class.java) as? JBCefBrowserBase }

/** The commit dialog's message field and the diff viewer's request, once the `commit` and `diff` commands opened them. */
private var commitMessage: CommitMessage? = null
private var diffRequest: DiffRequest? = null

/** A settings page's controls by section and label (a check box's or button's text, the label before a combo box or spinner, `tree`). */
private fun controls(root: Component): Map<String, JComponent> {
    val found = LinkedHashMap<String, JComponent>()
    var label = ""
    fun walk(c: Component, section: String) {
        val title = ((c as? JComponent)?.border as? TitledBorder)?.title ?: section
        when (c) {
            is JCheckBox, is JButton -> found["$title/${(c as AbstractButton).text}"] = c as JComponent
            is JTree -> found["$title/tree"] = c
            is JLabel -> label = c.text.orEmpty().removeSuffix(":")
            is JComboBox<*>, is JSpinner -> found["$title/$label"] = c as JComponent
            is java.awt.Container -> c.components.forEach { walk(it, title) }
        }
    }
    walk(root, "")
    return found
}

private fun value(c: JComponent): Any? = when (c) {
    is JCheckBox -> c.isSelected
    is JComboBox<*> -> c.selectedItem
    is JTree -> shownRows(c)
    is JButton -> "button"
    else -> (c as JSpinner).value
}

/** Sets a control: a check box to true/false, a combo box to the item whose text holds the value, a spinner to a number;
 *  clicks a button; checks the tree node the value names. */
private fun setValue(c: JComponent, value: String) = when (c) {
    is JCheckBox -> c.isSelected = value.toBoolean()
    is JComboBox<*> -> c.selectedItem = (0 until c.itemCount).map { c.getItemAt(it) }.first { value in it.toString() }
    is JButton -> c.doClick()
    is JTree -> if (':' in value) clickRow(c, value.substringBefore(':'), value.substringAfter(':'))
        else rows(c).first { "$it" == value }.let { it.javaClass.getMethod("setSelected", Boolean::class.java).invoke(it, true) }
    else -> (c as JSpinner).value = value.toInt()
}

/** Edits the tree's row that shows [row] and clicks the button of its editor whose tool tip is [button]. */
private fun clickRow(tree: JTree, row: String, button: String) {
    val node = (tree.model.root as javax.swing.tree.DefaultMutableTreeNode).preorderEnumeration().toList()
        .first { "${(it as javax.swing.tree.DefaultMutableTreeNode).userObject}" == row } as javax.swing.tree.DefaultMutableTreeNode
    tree.startEditingAtPath(javax.swing.tree.TreePath(node.path))
    fun find(c: Component): JButton? = if (c is JButton && c.toolTipText == button) c else (c as? java.awt.Container)?.components?.firstNotNullOfOrNull { find(it) }
    tree.components.filter { it !is javax.swing.CellRendererPane }.firstNotNullOf { find(it) }.doClick() // the editor's, not the renderer's
}

/** What a tree's rows show, depth first: its renderer's check box text, without markup, and [x] where that box is checked. */
private fun shownRows(tree: JTree) = (tree.model.root as javax.swing.tree.DefaultMutableTreeNode).preorderEnumeration().toList().map { node ->
    val shown = tree.cellRenderer.getTreeCellRendererComponent(tree, node, false, true, node.isLeaf, 0, false)
    val box = shown as? JCheckBox ?: (shown as? java.awt.Container)?.components?.firstNotNullOfOrNull { it as? JCheckBox }
    (box?.text ?: "$node").replace(Regex("<[^>]*>"), "").replace(Regex("\\s+"), " ").trim() + if (box?.isSelected == true) "[x]" else "[ ]"
}

/** The objects a tree's nodes show, depth first. */
private fun rows(tree: JTree): List<Any> = (tree.model.root as? javax.swing.tree.DefaultMutableTreeNode)?.preorderEnumeration()?.toList()
    ?.map { (it as javax.swing.tree.DefaultMutableTreeNode).userObject }.orEmpty()

/** What the IDE hands an action: the project, the selected editor, its file and PSI file, the commit message field, the diff. */
private fun dataContext(project: Project) = DataContext { id ->
    val editor = FileEditorManager.getInstance(project).selectedTextEditor
    val file = editor?.let { FileDocumentManager.getInstance().getFile(it.document) }
    // Only these data ids get a value. Every other key, which the IDE would look up from the
    // focused component's data providers, gives null here.
    when (id) {
        "project" -> project
        "editor" -> editor
        "virtualFile" -> file
        "psi.File" -> file?.let { PsiManager.getInstance(project).findFile(it) }
        "COMMIT_MESSAGE_CONTROL" -> commitMessage
        "diff_request" -> diffRequest
        else -> null
    }
}

/** Updates the action with what the IDE hands it and performs it where it is enabled; false where it is not. */
private fun perform(project: Project, action: AnAction): Boolean {
    val event = AnActionEvent.createFromDataContext("start", action.templatePresentation.clone(), dataContext(project))
    action.update(event)
    if (event.presentation.isEnabled) action.actionPerformed(event)
    return event.presentation.isEnabled
}

/** The text an inlay's renderer shows, where it keeps one, or the lines a button stands for. */
private fun shown(renderer: Any): String {
    val get = { name: String -> renderer.javaClass.methods.firstOrNull { it.name == name && it.parameterCount == 0 }?.invoke(renderer) }
    return (get("getText") ?: get("getStartLine")?.let { "lines $it-${get("getEndLine")}" })?.toString()?.replace("\n", "\\n").orEmpty()
}

/** Clicks the inlay at offset whose text holds label: on the label's start, or (no label) on its right end. */
private fun click(editor: EditorImpl, offset: Int, label: String) {
    val inlay = editor.inlayModel.run { getBlockElementsInRange(offset, offset) + getInlineElementsInRange(offset, offset) }
        .first { label in shown(it.renderer) }
    val bounds = inlay.bounds
    val metrics = editor.contentComponent.getFontMetrics(editor.colorsScheme.getFont(EditorFontType.PLAIN))
    val x = if (label.isEmpty()) bounds.width - 1 else metrics.stringWidth(shown(inlay.renderer).substringBefore(label))
    // The editor's mouse listeners get only this one MOUSE_CLICKED event. Swing in the IDE sends
    // pressed and released events before it, which do not happen here, and no motion listener sees
    // the pointer move.
    val mouse = MouseEvent(editor.contentComponent, MouseEvent.MOUSE_CLICKED, 0, 0, bounds.x + x, bounds.y + 1, 1, false)
    editor.mouseListeners.forEach { it.mouseClicked(EditorMouseEvent(editor, mouse, inlay)) }
}

private fun quit(project: HostProject): Nothing {
    guard("saving state") {
        HostApplication.saveStates()
        project.saveStates()
    }
    onEdt("closing project") { Disposer.dispose(project) }
    guard("closing application") { Disposer.dispose(HostApplication) }
    println("start: quit")
    exitProcess(0)
}

private fun readPluginXml() {
    val xml = Thread.currentThread().contextClassLoader.getResourceAsStream("META-INF/plugin.xml")
        ?: return println("start: no META-INF/plugin.xml on the classpath")
    val root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(xml).documentElement
    println("start: plugin ${root.child("id")?.textContent} (${root.child("name")?.textContent})")
    root.children("depends").forEach { println("start: depends on ${it.textContent}") }
    for (element in root.children("extensions").flatMap { it.children() }) {
        val impl = element.getAttribute("implementation")
        when (element.tagName) {
            "applicationService", "projectService" -> {
                val name = element.getAttribute("serviceImplementation")
                val key = element.getAttribute("serviceInterface").ifEmpty { name }
                val app = element.tagName == "applicationService"
                if (load(name, "service") == null) continue
                if (app) HostApplication.declared[key] = name else projectServices[key] = name
                println("start: registered ${if (app) "application" else "project"} service $key -> $name")
            }
            "toolWindow" -> toolWindows += element
            "postStartupActivity" -> startupActivities += impl
            "statusBarWidgetFactory" -> widgetFactories += impl
            "applicationConfigurable" -> {
                val name = element.getAttribute("instance")
                if (load(name, "settings page") == null) continue
                configurables[element.getAttribute("displayName")] = name
                println("start: registered settings page ${element.getAttribute("displayName")} -> $name")
            }
            "actionPromoter", "fileEditorProvider" -> {
                val instance = create(impl, element.tagName, null) ?: continue
                Host.extensions.getOrPut(element.tagName) { ArrayList() } += instance
            }
            else -> println("start: extension ${element.tagName} not handled")
        }
    }
    root.children("applicationListeners").flatMap { it.children("listener") }.forEach { subscribe(it, null) }
    projectListeners += root.children("projectListeners").flatMap { it.children("listener") }
    root.children("actions").flatMap { it.children() }.forEach { registerAction(it, null) }
}

/** Registers an <action> or <group> (with its children) by id and adds it to its group and to any <add-to-group>. */
private fun registerAction(element: Element, group: DefaultActionGroup?) {
    val id = element.getAttribute("id")
    val action: AnAction = when (element.tagName) {
        "action" -> create(element.getAttribute("class"), "action", null) as? AnAction ?: return
        "group" -> element.getAttribute("class").ifEmpty { null }?.let { create(it, "action group", null) as? AnAction ?: return }
            ?: DefaultActionGroup()
        "reference" -> ActionManager.getInstance().getAction(element.getAttribute("ref")) ?: return
        else -> return
    }
    if (element.tagName != "reference") {
        element.getAttribute("text").ifEmpty { null }?.let { action.templatePresentation.text = it }
        ActionManager.getInstance().registerAction(id, action)
        element.children("keyboard-shortcut").firstOrNull()?.let {
            // Only an action's first <keyboard-shortcut>, and only its first keystroke, is kept,
            // as one string per action id. The IDE keymap also holds second keystrokes and further
            // shortcuts.
            com.intellij.openapi.keymap.KeymapUtil.firstKeystrokes[id] = it.getAttribute("first-keystroke")
        }
        actionIds += id
        println("start: registered action $id")
    }
    group?.add(action)
    for (target in element.children("add-to-group")) {
        val groupId = target.getAttribute("group-id")
        // A platform group the plugin adds to: a plain group under that id stands in for it.
        val platformGroup = ActionManager.getInstance().getAction(groupId) as? DefaultActionGroup
            ?: DefaultActionGroup().also { ActionManager.getInstance().registerAction(groupId, it) }
        platformGroup.add(action)
        println("start: added action $id to group $groupId")
    }
    if (action is DefaultActionGroup) element.children().forEach { registerAction(it, action) }
}

/** Subscribes a <listener class topic> to the project's bus, or to the application's when project is null. */
private fun subscribe(element: Element, project: Project?) {
    val topic = load(element.getAttribute("topic"), "listener topic") ?: return
    val listener = create(element.getAttribute("class"), "listener", project) ?: return
    @Suppress("UNCHECKED_CAST")
    (project ?: HostApplication).getMessageBus().connect().subscribe(Topic(topic as Class<Any>), listener)
    println("start: subscribed ${listener.javaClass.name} to ${topic.name}${if (project == null) "" else " in ${project.getName()}"}")
}

private fun load(name: String, what: String): Class<*>? = try {
    Class.forName(name)
} catch (e: ClassNotFoundException) {
    println("start: $what $name is not in the build"); null
} catch (e: LinkageError) {
    println("start: $what $name is not in the build ($e)"); null
}

/** Creates a declared class with its (Project) constructor where it has one and a project is given, else its no-argument one. */
private fun create(name: String, what: String, project: Project?): Any? {
    val cls = load(name, what) ?: return null
    return guard("creating $what $name") {
        val ctor = cls.declaredConstructors.firstOrNull { project != null && it.parameterTypes.contentEquals(arrayOf(Project::class.java)) }
            ?: cls.getDeclaredConstructor()
        ctor.isAccessible = true
        try {
            (if (ctor.parameterCount == 1) ctor.newInstance(project) else ctor.newInstance())
                .also { println("start: created $what $name") }
        } catch (e: InvocationTargetException) {
            throw e.targetException
        }
    }
}

private fun <T> guard(what: String, block: () -> T): T? = try {
    block()
} catch (e: Throwable) {
    Host.error(what, e); null
}

private fun onEdt(what: String, block: () -> Unit) {
    try {
        SwingUtilities.invokeAndWait(block)
    } catch (e: InvocationTargetException) {
        Host.error(what, e.targetException)
    }
}

private fun Element.children(tag: String? = null): List<Element> =
    (0 until childNodes.length).map { childNodes.item(it) }.filterIsInstance<Element>().filter { tag == null || it.tagName == tag }

private fun Element.child(tag: String) = children(tag).firstOrNull()
