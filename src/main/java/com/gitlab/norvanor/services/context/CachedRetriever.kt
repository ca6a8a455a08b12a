package com.gitlab.norvanor.services.context

import com.github.benmanes.caffeine.cache.Cache
import com.github.benmanes.caffeine.cache.Caffeine
import com.github.benmanes.caffeine.cache.RemovalCause
import com.intellij.openapi.Disposable
import com.intellij.openapi.vfs.newvfs.events.VFileEvent
import java.util.concurrent.ConcurrentHashMap

/**
 * A base class for context retrievers that cache
 * their results and manage dependencies and 
 * invalidation.
 */
abstract class CachedRetriever : ContextRetriever() {
    abstract fun doRetrieval(options: ContextRetrieverOptions): List<MatchWithFileUri>
    public abstract override val identifier: String
    protected abstract override fun toCacheKey(options: ContextRetrieverOptions): String
    abstract override fun isSupportedForLanguageId(languageId: String): Boolean

    /**
     * Both caches hold at most 500 entries. If a dependency set is evicted, a later change to that
     * dependency no longer invalidates the results it listed.
     */
    private val cache = Caffeine
        .newBuilder()
        .maximumSize(500L)
        .build<String, List<MatchWithFileUri>>()
    private val dependencies = Caffeine
        .newBuilder()
        .maximumSize(500L)
        .build<String, MutableSet<String>>()
    /**
     * Key of the retrieval in progress on this thread, so addDependency can link dependencies to
     * it. It is null outside retrieve.
     */
    private val currentKey = ThreadLocal<String?>()
    /**
     * Keys being retrieved, true once a dependency of theirs changed meanwhile; such a result is
     * not cached.
     */
    private val inFlight = ConcurrentHashMap<String, Boolean>()
    private val subscriptions = mutableMapOf<String, Disposable>()

    /**
     * Records that the result being retrieved depends on dep. Calls made while no retrieval is
     * running are ignored.
     */
    open fun addDependency(dep: String) {
        val key = currentKey.get()

        if (key != null) {
            dependencies.get(dep) { ConcurrentHashMap.newKeySet<String>() }.add(key)
        }
    }

    /**
     * Drops every cached result linked to dep but keeps the link set. An unknown dep does nothing.
     */
    private fun invalidateDependency(dep: String) {
        dependencies.getIfPresent(dep)?.forEach {
            cache.invalidate(it)
            inFlight.replace(it, true)
        }
    }

    private fun createDependencyInvalidator(dispose: ((Set<String>, String, RemovalCause) -> Unit)?): Cache<String, MutableSet<String>> =
        Caffeine
            .newBuilder()
            .removalListener<String, MutableSet<String>> { dep, keys, reason ->
                if (dep != null && keys != null) {
                    dispose?.invoke(keys, dep, reason)

                    keys.forEach {
                        cache.invalidate(it)
                    }
                }
            }
            .build<String, MutableSet<String>>()

    abstract val tabGroups: List<TabGroup>

    private fun onDidChangeVisibleTextEditors(editors: List<TextEditor>) {
        invalidateDependency(CacheKey.VISIBLE_TEXT_EDITORS.getKey())
    }

    private fun onDidChangeTabGroups(event: TabGroupChangeEvent) {
        invalidateDependency(CacheKey.TAB_GROUPS.getKey())
    }

    private fun onDidChangeTabs(event: TabChangeEvent) {
        invalidateDependency(CacheKey.TAB_GROUPS.getKey())
    }

    fun onDidChangeTextDocument(event: VFileEvent) {
        val file = event.file ?: return
        if (file.isDirectory || !file.isValid) {
            return;
        }

        if (file.fileType.isBinary) {
            return;
        }
        val uri = file.url;

        // Only local files invalidate. The file URL is the dependency key, so dependencies must be
        // added in the same URL form.
        if (file.url.startsWith("file://")) {
            invalidateDependency(uri);
        }
    }

    private fun subscribe(
        register: ((Any) -> Unit) -> Disposable,
        handler: (Any) -> Unit,
        debounceMs: Int?,
        key: CacheKey
    ) {
    }

    /**
     * On a miss, doRetrieval runs with currentKey set, so dependencies it adds attach to this key;
     * the key of an enclosing retrieval is restored after it. An empty list is cached like any
     * other result, unless a dependency changed while it was retrieved.
     */
    override fun retrieve(options: ContextRetrieverOptions): List<MatchWithFileUri> {
        val key = toCacheKey(options)
        val cached = cache.getIfPresent(key);
        if (cached != null) {
            return cached;
        }

        if (currentKey.get() != null) {
        }

        val previousKey = currentKey.get()
        currentKey.set(key);
        inFlight[key] = false
        val results = try { doRetrieval(options) } finally { currentKey.set(previousKey) }
        if (inFlight.remove(key) != true) cache.put(key, results);
        return results;
    }

    /**
     * Clears all cached results and dependency links.
     */
    override fun dispose() {
        cache.invalidateAll()
        dependencies.invalidateAll()
    }
}
