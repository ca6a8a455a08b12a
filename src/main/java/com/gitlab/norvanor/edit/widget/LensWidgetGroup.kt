package com.gitlab.norvanor.edit.widget

import com.gitlab.norvanor.edit.common.ProtocolCodeLens
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.EditorCustomElementRenderer
import com.intellij.openapi.editor.Inlay
import com.intellij.openapi.editor.colors.EditorFontType
import com.intellij.openapi.editor.markup.TextAttributes
import com.intellij.ui.JBColor
import java.awt.Graphics
import java.awt.Rectangle

/**
 * The lenses of one edit, drawn as a row of titles ("Accept | Reject") in a block inlay above the
 * edited lines.
 */
class LensWidgetGroup(val editor: Editor, val lenses: List<ProtocolCodeLens>) : EditorCustomElementRenderer {
    var inlay: Inlay<LensWidgetGroup>? = null

    val text get() = lenses.joinToString(SEPARATOR) { it.title }

    private val metrics get() = editor.contentComponent.getFontMetrics(editor.colorsScheme.getFont(EditorFontType.PLAIN))

    override fun calcWidthInPixels(inlay: Inlay<*>): Int = metrics.stringWidth(text)

    override fun paint(inlay: Inlay<*>, g: Graphics, targetRegion: Rectangle, textAttributes: TextAttributes) {
        g.color = JBColor.GRAY
        g.font = editor.colorsScheme.getFont(EditorFontType.PLAIN)
        g.drawString(text, targetRegion.x, targetRegion.y + editor.ascent)
    }

    /**
     * The lens whose title (with the separator after it) lies under x, counted from the inlay's left edge.
     */
    fun lensAt(x: Int): ProtocolCodeLens? {
        var right = 0
        return lenses.firstOrNull { right += metrics.stringWidth(it.title + SEPARATOR); x < right }
    }

    companion object {
        const val SEPARATOR = " | "
    }
}
