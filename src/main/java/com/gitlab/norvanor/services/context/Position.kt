/*
 * Immutable value pairing a line number with an offset.
 */
package com.gitlab.norvanor.services.context

data class Position(val line: Int, val offset: Int)
