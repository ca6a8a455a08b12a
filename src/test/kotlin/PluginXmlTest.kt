/*
 * Parses META-INF/plugin.xml from the test class path and checks each element kind in the table.
 * For each element it loads the class named by the kind's attribute and checks that the class is a
 * subtype of the required platform type. Services only need to load. For listeners, the required
 * type is read from the element's own topic attribute. Elements that fail are collected, so one
 * assertion reports all of them.
 */
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.w3c.dom.Element
import javax.xml.parsers.DocumentBuilderFactory

/** Every class plugin.xml declares loads as the platform type its element stands for. */
class PluginXmlTest {
    /** Element -> (attribute naming the class, type it must be; null: it need only load). */
    private val kinds = mapOf(
        "applicationService" to ("serviceImplementation" to null),
        "projectService" to ("serviceImplementation" to null),
        "toolWindow" to ("factoryClass" to "com.intellij.openapi.wm.ToolWindowFactory"),
        "postStartupActivity" to ("implementation" to "com.intellij.openapi.startup.ProjectActivity"),
        "applicationConfigurable" to ("instance" to "com.intellij.openapi.options.Configurable"),
        "statusBarWidgetFactory" to ("implementation" to "com.intellij.openapi.wm.StatusBarWidgetFactory"),
        "actionPromoter" to ("implementation" to "com.intellij.openapi.actionSystem.ActionPromoter"),
        "action" to ("class" to "com.intellij.openapi.actionSystem.AnAction"),
        "fileEditorProvider" to ("implementation" to "com.intellij.openapi.fileEditor.FileEditorProvider"),
        "listener" to ("class" to "topic"),
    )

    @Test
    fun declaredClassesLoadAsTheirTypes() {
        val loader = javaClass.classLoader
        val xml = DocumentBuilderFactory.newInstance().newDocumentBuilder()
            .parse(loader.getResourceAsStream("META-INF/plugin.xml"))
        val wrong = mutableListOf<String>()
        for ((tag, kind) in kinds) {
            val nodes = xml.getElementsByTagName(tag)
            for (i in 0 until nodes.length) {
                val element = nodes.item(i) as Element
                val name = element.getAttribute(kind.first)
                // initialize=false loads the class without running its static initializers; a
                // class that cannot be found becomes null and is listed.
                val cls = runCatching { Class.forName(name, false, loader) }.getOrNull()
                // For a fixed type name the element has no attribute of that name, so getAttribute
                // gives "" and ifEmpty falls back to the name itself. For listeners it gives the
                // topic's interface. A type that cannot load throws here and ends the test instead
                // of being listed.
                val type = kind.second?.let { Class.forName(element.getAttribute(it).ifEmpty { it }, false, loader) }
                if (cls == null || type != null && !type.isAssignableFrom(cls)) wrong += "<$tag> '$name'"
            }
        }
        assertEquals(emptyList<String>(), wrong)
    }
}
