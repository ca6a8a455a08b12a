package com.gitlab.norvanor.common

/**
 * Extra parts of a chat submit, such as the files mentioned in it.
 */
data class MessageExtra(var fileMentions: List<FileMention>? = null)
