package com.gitlab.norvanor.edit.common

import com.gitlab.norvanor.common.Range

/**
 * One code lens of an inline edit: a clickable title shown above the edited range that runs
 * command ("accept", "reject" or "cancel") on the edit of taskId.
 */
data class ProtocolCodeLens(val range: Range, val title: String, val command: String, val taskId: String)
