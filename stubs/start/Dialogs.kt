// Stand-in for the IDE's user at a Swing option pane (JOptionPane) the plugin opens itself: each one is reported like
// the other dialogs and answered from Host.dialogAnswers (none: cancel); a plain message is closed with OK.
package start

import java.awt.AWTEvent
import java.awt.Component
import java.awt.Container
import java.awt.Toolkit
import java.awt.event.WindowEvent
import javax.swing.JDialog
import javax.swing.JLabel
import javax.swing.JOptionPane
import javax.swing.JTextField
import javax.swing.SwingUtilities

fun answerDialogs() = Toolkit.getDefaultToolkit().addAWTEventListener({ event ->
    val dialog = event.source as? JDialog
    val pane = dialog?.contentPane?.components?.firstNotNullOfOrNull { it as? JOptionPane }
    if (event.id == WindowEvent.WINDOW_OPENED && pane != null) SwingUtilities.invokeLater { answer(dialog.title, pane) }
}, AWTEvent.WINDOW_EVENT_MASK)

private fun answer(title: String?, pane: JOptionPane) {
    val shown = texts(pane.message).joinToString(" ").replace("\n", " ") + (pane.selectionValues?.let { " ${it.toList()}" } ?: "")
    val field = texts(pane.message, true).firstOrNull { (it as? JTextField)?.isEditable == true } as JTextField?
    if (pane.optionType == JOptionPane.DEFAULT_OPTION && !pane.wantsInput && field == null) {
        Host.report("Dialog [$title] $shown")
        pane.value = JOptionPane.OK_OPTION
        return
    }
    val answer = Host.dialogAnswers.pollFirst()
    Host.report("Dialog [$title] $shown -> ${answer ?: "Cancel"}")
    when {
        answer == null -> pane.value = JOptionPane.CLOSED_OPTION
        pane.wantsInput -> {
            pane.inputValue = pane.selectionValues?.first { "$it" == answer } ?: answer
            pane.value = JOptionPane.OK_OPTION
        }
        field != null -> {
            field.text = answer
            pane.value = JOptionPane.OK_OPTION
        }
        pane.options != null -> pane.value = pane.options.first { "$it" == answer }
        else -> pane.value = when (answer.lowercase()) {
            "yes", "y", "ok" -> JOptionPane.YES_OPTION
            "no", "n" -> JOptionPane.NO_OPTION
            else -> JOptionPane.CANCEL_OPTION
        }
    }
}

/** A message's texts (labels and text fields, in order), or with [parts] the components holding them. */
private fun texts(message: Any?, parts: Boolean = false): List<Any> = when (message) {
    is JLabel -> listOf(if (parts) message else message.text)
    is JTextField -> listOf(if (parts) message else message.text)
    is Container -> message.components.flatMap { texts(it, parts) }
    is Component -> emptyList()
    else -> if (parts) emptyList() else listOf("$message")
}
