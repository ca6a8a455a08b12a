package com.gitlab.norvanor.edit

import com.gitlab.norvanor.common.getMessage
import com.intellij.ui.SimpleTextAttributes
import com.intellij.ui.components.JBTextArea
import com.intellij.util.ui.JBUI
import java.util.function.Predicate

/**
 * A custom `JBTextArea` with placeholder text functionality.
 *
 * This component is a multi-line text input field that is specifically configured
 * for the inline editing feature. It supports word wrapping and displays a hint
 * or **placeholder text** when it is empty to guide the user.
 *
 * It extends `JBTextArea` from the IntelliJ SDK, which provides built-in
 * styling and behavior for UI components in the IDE.
 */
class InstructionsInputTextArea : JBTextArea() {

    init {
        // Enables word wrapping, preventing long lines from extending beyond the visible
        // area of the text area.
        this.lineWrap = true

        // Configures the text area to wrap lines at word boundaries, ensuring that
        // words are not split across lines.
        this.wrapStyleWord = true

        // Sets an empty border with specified insets to provide padding around the text.
        // This enhances the visual appearance and provides space for the content.
        this.border = JBUI.Borders.empty(JBUI.insets(10, 15))

        // Sets the placeholder text to be displayed when the text area is empty.
        // The text is appended with a gray attribute, a standard for placeholder text.
        this.emptyText.appendText(GHOST_TEXT, SimpleTextAttributes.GRAY_ATTRIBUTES)

        // Ensures that the ghost text (placeholder) is visible only when the text area
        // contains no user-entered text.
        this.putClientProperty(
            "StatusVisibleFunction",
            Predicate<JBTextArea> { c: JBTextArea -> c.text.isEmpty() })
    }

    /**
     * GHOST_TEXT is read once in each instance's init. Reassigning it affects only text areas
     * created afterwards, and the message is looked up when the companion is first initialised.
     */
    companion object {
        // The default placeholder text.
        var GHOST_TEXT: String = getMessage("inline.edit.placeholder");
    }
}
