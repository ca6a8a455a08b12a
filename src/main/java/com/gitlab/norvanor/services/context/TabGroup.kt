/*
 * Identifies a tab group only by its string id.
 */
package com.gitlab.norvanor.services.context

data class TabGroup(val id: String)
