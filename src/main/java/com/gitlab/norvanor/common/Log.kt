/*
 * Shared package-level logger, created once under the name "Logger".
 */
package com.gitlab.norvanor.common

val logger = Logger.getInstance("Logger")
