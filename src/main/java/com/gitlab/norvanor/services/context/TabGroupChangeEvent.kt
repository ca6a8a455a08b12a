/*
 * Event wrapping the changed TabGroup; equality compares that group.
 */
package com.gitlab.norvanor.services.context

data class TabGroupChangeEvent(val tabGroup: TabGroup)
