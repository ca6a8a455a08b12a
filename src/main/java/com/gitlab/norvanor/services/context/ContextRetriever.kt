/*
 * Defines what a context source must provide: matches for given options, a cache key, supported
 * languages, an identifier, and disposal.
 */
package com.gitlab.norvanor.services.context

import com.intellij.openapi.Disposable

abstract class ContextRetriever: Disposable {
    abstract fun retrieve(options: ContextRetrieverOptions): List<MatchWithFileUri>
    protected abstract fun toCacheKey(options: ContextRetrieverOptions): String
    abstract fun isSupportedForLanguageId(languageId: String): Boolean
    protected abstract val identifier: String
}
