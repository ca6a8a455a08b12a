package com.gitlab.norvanor.services.context

/**
 * Dependencies that are not files: a change to them invalidates the cached results that used them.
 */
enum class CacheKey {
    VISIBLE_TEXT_EDITORS,
    TAB_GROUPS;

    fun getKey(): String = name
}
