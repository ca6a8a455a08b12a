package com.gitlab.norvanor.auth

import java.awt.BorderLayout
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.SwingConstants

/**
 * Shown in place of the web view when the IDE has no JCEF.
 */
class MissingJcefPanel : JPanel(BorderLayout()) {
  init {
    add(JLabel("JCEF is not supported in this IDE, so the CodeRider page cannot be shown.", SwingConstants.CENTER))
  }
}
