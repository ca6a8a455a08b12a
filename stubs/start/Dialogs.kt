// Stand-in for the IDE's user at a Swing option pane (JOptionPane) or modal dialog (JDialog) the plugin opens itself:
// each one is reported like the other dialogs and answered from Host.dialogAnswers (none: cancel); a plain message is
// closed with OK; a dialog of the plugin's own panel gets the button the answer names clicked (none: it is closed).
package start

import java.awt.AWTEvent
import java.awt.Component
import java.awt.Container
import java.awt.Toolkit
import java.awt.event.WindowEvent
import javax.swing.AbstractButton
import javax.swing.JDialog
import javax.swing.JLabel
import javax.swing.JOptionPane
import javax.swing.JTextField
import javax.swing.SwingUtilities

fun answerDialogs() = Toolkit.getDefaultToolkit().addAWTEventListener({ event ->
    val dialog = event.source as? JDialog
    val pane = dialog?.contentPane?.components?.firstNotNullOfOrNull { it as? JOptionPane }
    if (event.id == WindowEvent.WINDOW_OPENED && dialog != null)
        SwingUtilities.invokeLater { if (pane != null) answer(dialog.title, pane) else answer(dialog) }
}, AWTEvent.WINDOW_EVENT_MASK)

/** A dialog of the plugin's own panel: its labels and [buttons] are reported, and the button the answer names is clicked. */
private fun answer(dialog: JDialog) {
    val parts = texts(dialog.contentPane, true)
    val answer = Host.dialogAnswers.pollFirst()
    Host.report("Dialog [${dialog.title}] ${parts.map { if (it is AbstractButton) "[${it.text}]" else (it as? JLabel)?.text ?: (it as JTextField).text }} -> ${answer ?: "Close"}")
    parts.firstOrNull { it is AbstractButton && it.text == answer }?.let { (it as AbstractButton).doClick() } ?: dialog.dispose()
}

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

/** A message's texts (labels and text fields, in order), or with [parts] the components holding them (and buttons). */
private fun texts(message: Any?, parts: Boolean = false): List<Any> = when (message) {
    is JLabel -> listOf(if (parts) message else message.text)
    is JTextField -> listOf(if (parts) message else message.text)
    is AbstractButton -> if (parts) listOf(message) else emptyList()
    is Container -> message.components.flatMap { texts(it, parts) }
    is Component -> emptyList()
    else -> if (parts) emptyList() else listOf("$message")
}
