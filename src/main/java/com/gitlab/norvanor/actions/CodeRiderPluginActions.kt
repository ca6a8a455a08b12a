package com.gitlab.norvanor.actions

import com.intellij.util.ui.JBUI

import javax.swing.BoxLayout
import javax.swing.JPanel

/**
 * Shared panel that stacks children vertically inside a 10-unit empty border on every side.
 */
val mainPanel = JPanel().apply {
    layout = BoxLayout(this, BoxLayout.Y_AXIS)
    border = JBUI.Borders.empty(10)
}
