/*
 * Wraps the IntelliJ platform logger so that every message is gated by cockpit configuration
 * flags. The flags are reread on each call, so toggling them takes effect at once. Each public
 * method checks its flag and passes a level method reference to the private log helper.
 */
package com.gitlab.norvanor.common

import com.gitlab.norvanor.config.CockpitConfiguration

// Class Logger acts as a wrapper for the com.intellij.openapi.diagnostic.Logger class.
// Provides a fine-grained control for message logging.

class Logger private constructor(
    val name: String,
) {
    private val logger = com.intellij.openapi.diagnostic.Logger.getInstance(name)

    /**
     * Checks debugMode again, so even debug output needs debugMode on; a null message becomes an
     * empty string.
     */
    private fun log(level: (String, Throwable?) -> Unit, msg: String?, e: Throwable?) {
        if (CockpitConfiguration.getInstance().getConfig().debugMode) {
            val message = msg ?: ""
            level(message, e)
        }
    }

    fun info(e: Throwable) {
        if (CockpitConfiguration.getInstance().getConfig().debugMode) {
            log(logger::info, e.message, e)
        }
    }

    fun error(e: Throwable) {
        if (CockpitConfiguration.getInstance().getConfig().debugMode) {
            log(logger::error, e.message, e)
        }
    }

    /**
     * Needs both debugVerboseMode and debugMode, and writes at info level because it passes the
     * platform's info method.
     */
    fun debug(e: Throwable) {
        if (CockpitConfiguration.getInstance().getConfig().debugVerboseMode) {
            log(logger::info, e.message, e)
        }
    }

    fun warn(e: Throwable) {
        if (CockpitConfiguration.getInstance().getConfig().debugMode) {
            log(logger::warn, e.message, e)
        }
    }

    fun info(msg: String? = null, e: Throwable? = null) {
        if (CockpitConfiguration.getInstance().getConfig().debugMode) {
            log(logger::info, msg, e)
        }
    }

    fun error(msg: String? = null, e: Throwable? = null) {
        if (CockpitConfiguration.getInstance().getConfig().debugMode) {
            log(logger::error, msg, e)
        }
    }

    fun debug(msg: String? = null, e: Throwable? = null) {
        if (CockpitConfiguration.getInstance().getConfig().debugVerboseMode) {
            log(logger::info, msg, e)
        }
    }

    fun warn(msg: String? = null, e: Throwable? = null) {
        if (CockpitConfiguration.getInstance().getConfig().debugMode) {
            log(logger::warn, msg, e)
        }
    }

    companion object {
        /**
         * Builds a new Logger on each call; nothing is cached.
         */
        fun getInstance(name: String): Logger {
            return Logger(name)
        }

        /**
         * Uses only the simple class name, so classes with the same simple name get the same
         * logger name.
         */
        fun getInstance(name: Class<*>): Logger {
            return Logger(name.simpleName)
        }
    }
}
