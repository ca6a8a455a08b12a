package com.gitlab.norvanor

import com.gitlab.norvanor.common.Logger
import com.gitlab.norvanor.services.context.DocumentHistory

/**
 * One history object for the whole plugin, created when this file's class loads.
 */
val history = DocumentHistory()

val logger = Logger.getInstance("CodeRiderPluginStartupActivity")
