package com.gitlab.norvanor.services

import com.gitlab.norvanor.utils.getSecondaryDark
import com.intellij.openapi.editor.colors.EditorColorsManager
import com.intellij.openapi.editor.colors.EditorFontType
import java.awt.Color

/**
 * The IDE's current look as the page uses it: dark or light, and CSS variables.
 */
data class WebTheme(val isDark: Boolean, val variables: Map<String, String>)

object WebThemeController {

    /**
     * Read from the editor's colour scheme on each call, so it follows theme changes. A background
     * whose weighted luma is below 128 counts as dark.
     */
    fun getTheme(): WebTheme {
        val scheme = EditorColorsManager.getInstance().globalScheme
        val background = scheme.defaultBackground
        val isDark = background.red * 0.3 + background.green * 0.59 + background.blue * 0.11 < 128
        val font = scheme.getFont(EditorFontType.PLAIN)
        return WebTheme(
            isDark,
            mapOf(
                "--vscode-editor-background" to background.toHex(),
                "--vscode-editor-foreground" to (if (isDark) Color.WHITE else Color.BLACK).toHex(),
                "--vscode-sideBar-background" to getSecondaryDark().toHex(),
                "--vscode-editor-font-family" to font.family,
                "--vscode-editor-font-size" to "${scheme.editorFontSize}px",
            )
        )
    }

    private fun Color.toHex() = "#%02x%02x%02x".format(red, green, blue)
}
