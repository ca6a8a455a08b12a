package com.gitlab.norvanor.utils

import com.intellij.openapi.keymap.KeymapUtil

/**
 * The text of the action's first keyboard shortcut, such as "Shift+Alt+Back Slash"; empty if it
 * has none.
 */
fun getShortcutForAction(actionId: String): String = KeymapUtil.getFirstKeyboardShortcutText(actionId)
