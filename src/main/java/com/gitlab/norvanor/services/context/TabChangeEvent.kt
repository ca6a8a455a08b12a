/*
 * Event carrying the changed tab, typed as Any.
 */
package com.gitlab.norvanor.services.context

data class TabChangeEvent(val tab: Any)
