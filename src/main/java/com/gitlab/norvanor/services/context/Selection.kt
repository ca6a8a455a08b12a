package com.gitlab.norvanor.services.context

/**
 * A selected range of a text editor, from start to end.
 */
data class Selection(val start: Position, val end: Position)
