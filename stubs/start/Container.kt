// The host's containers behind the Application and Project stand-ins: services created once on request (their state
// loaded from and saved to JSON files), a message bus, and disposal.
package start

import com.google.gson.GsonBuilder
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.Application
import com.intellij.openapi.application.PathManager
import com.intellij.openapi.components.ComponentManager
import com.intellij.openapi.components.PersistentStateComponent
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.State
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.concurrency.AppExecutorUtil
import com.intellij.util.messages.MessageBus
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import java.io.File
import java.lang.reflect.InvocationTargetException
import java.util.concurrent.Future
import javax.swing.SwingUtilities

abstract class Container(parentBus: MessageBus?) : ComponentManager {
    /** Services declared in plugin.xml: the requested class's name to the implementation's name. */
    val declared = LinkedHashMap<String, String>()

    /** Services created so far, in order of creation. */
    val services = LinkedHashMap<Class<*>, Any>()
    private val bus = MessageBus(parentBus)
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val gson = GsonBuilder().setPrettyPrinting().create()
    private val savedJson = HashMap<Any, String>()

    @Volatile
    private var disposed = false

    abstract val project: Project?
    abstract val level: Service.Level

    /** Where the states of this container's services are kept. */
    abstract val stateDir: File

    override fun getMessageBus() = bus

    override fun isDisposed() = disposed

    @Synchronized
    override fun <T> getService(serviceClass: Class<T>): T? {
        services[serviceClass]?.let { return serviceClass.cast(it) }
        val impl = declared[serviceClass.name]?.let { Class.forName(it) } ?: serviceClass.takeIf { isLightService(it) } ?: return null
        val instance = create(impl)
        services[serviceClass] = instance
        Host.report("service: created ${impl.name} ($this)")
        if (instance is PersistentStateComponent<*>) loadState(instance)
        return serviceClass.cast(instance)
    }

    private fun isLightService(c: Class<*>): Boolean {
        val levels = c.getAnnotation(Service::class.java)?.value ?: return false
        return level in levels || (levels.isEmpty() && level == Service.Level.APP)
    }

    /** Uses the constructor taking the most of (Project, CoroutineScope), else the no-argument one. */
    private fun create(impl: Class<*>): Any {
        val ctor = impl.declaredConstructors
            .filter { c -> c.parameterTypes.all { it == CoroutineScope::class.java || (it == Project::class.java && project != null) } }
            .maxBy { it.parameterCount }
        ctor.isAccessible = true
        try {
            return ctor.newInstance(*ctor.parameterTypes.map { if (it == Project::class.java) project else scope }.toTypedArray())
        } catch (e: InvocationTargetException) {
            throw e.targetException
        }
    }

    private fun stateFile(component: Any): File? {
        val state = component.javaClass.getAnnotation(State::class.java) ?: return null
        val name = state.storages.firstOrNull()?.value ?: "${state.name}.xml"
        // States are kept as JSON named after the declared storage, so foo.xml becomes foo.json,
        // whereas the IntelliJ platform writes them as XML.
        return File(stateDir, name.substringBeforeLast('.') + ".json")
    }

    private fun loadState(component: PersistentStateComponent<*>) {
        val file = stateFile(component) ?: return
        val current = component.state ?: return
        if (file.isFile) {
            try {
                @Suppress("UNCHECKED_CAST")
                (component as PersistentStateComponent<Any>).loadState(gson.fromJson(file.readText(), current.javaClass))
                Host.report("state: loaded $file")
            } catch (e: Exception) {
                Host.error("loading $file", e)
            }
        }
        // Neither noStateLoaded nor initializeComponent is called here, unlike the platform, which
        // calls noStateLoaded on a component with no stored state.
        savedJson[component] = gson.toJson(component.state)
    }

    /** Writes the state of each created service whose state changed since it was loaded. */
    @Synchronized
    fun saveStates() {
        for (component in services.values.filterIsInstance<PersistentStateComponent<*>>()) {
            val file = stateFile(component) ?: continue
            val json = gson.toJson(component.state ?: continue)
            if (json == savedJson[component]) continue
            file.parentFile.mkdirs()
            file.writeText(json)
            savedJson[component] = json
            Host.report("state: saved $file")
        }
    }

    override fun dispose() {
        disposed = true
        val created = synchronized(this) { services.values.reversed() }
        for (service in created.filterIsInstance<Disposable>()) {
            try {
                Disposer.dispose(service)
            } catch (e: Throwable) {
                Host.error("disposing ${service.javaClass.name}", e)
            }
        }
        scope.cancel()
    }
}

object HostApplication : Container(null), Application {
    override val project: Project? get() = null
    override val level get() = Service.Level.APP
    override val stateDir get() = File(PathManager.getConfigPath(), "options")

    /**
     * This queues the runnable on the Swing event thread with no regard to modality, unlike the
     * platform's invokeLater.
     */
    override fun invokeLater(runnable: Runnable) = SwingUtilities.invokeLater {
        try {
            runnable.run()
        } catch (e: Throwable) {
            Host.error("event thread", e)
        }
    }

    override fun invokeLaterOnWriteThread(runnable: Runnable) = invokeLater(runnable)

    override fun executeOnPooledThread(runnable: Runnable): Future<*> = AppExecutorUtil.getAppExecutorService().submit {
        try {
            runnable.run()
        } catch (e: Throwable) {
            Host.error("pooled thread", e)
        }
    }

    /**
     * The runnable runs at once on the calling thread, with no lock taken and no thread check,
     * unlike the platform's read action.
     */
    override fun runReadAction(runnable: Runnable) = runnable.run()

    /**
     * The runnable runs at once on any thread, without the platform's write lock or its rule that
     * write actions run on the event thread.
     */
    override fun runWriteAction(runnable: Runnable) = runnable.run()

    override fun toString() = "application"
}

/** A project opened on a folder; it is among ProjectManager's open projects until disposed. */
class HostProject(private val folder: File) : Container(HostApplication.getMessageBus()), Project {
    init {
        ProjectManager.getInstance().open.add(this)
    }

    override val project get() = this
    override val level get() = Service.Level.PROJECT
    override val stateDir get() = File(folder, ".idea")

    override fun getName(): String = folder.name

    override fun getBasePath(): String = folder.path.replace('\\', '/')

    override fun getBaseDir(): VirtualFile? = LocalFileSystem.getInstance().findFileByPath(getBasePath())

    override fun getProjectFile(): VirtualFile? = LocalFileSystem.getInstance().findFileByPath(getBasePath() + "/.idea/misc.xml")

    override fun dispose() {
        super.dispose()
        ProjectManager.getInstance().open.remove(this)
    }

    override fun toString() = "project ${getName()}"
}
