/*
 * Draws single-line completion text as an editor inlay, in the configured completion colour. Both
 * measuring and painting derive the font from the editor's colour scheme through the same helper,
 * so the reported width matches the drawn text. That font is the scheme's plain font at the
 * scheme's font size, with a fallback font when the scheme font lacks glyphs for the text.
 */
package com.gitlab.norvanor.autocomplete

import com.gitlab.norvanor.config.CockpitConfiguration
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.EditorCustomElementRenderer
import com.intellij.openapi.editor.Inlay
import com.intellij.openapi.editor.colors.EditorFontType
import com.intellij.openapi.editor.impl.FontInfo
import com.intellij.openapi.editor.markup.TextAttributes
import com.intellij.ui.JBColor
import com.intellij.util.ui.UIUtil
import java.awt.Font
import java.awt.Graphics
import java.awt.Rectangle

class CockpitCustomElementRenderer(val editor: Editor, val text: String) :
    EditorCustomElementRenderer {
    override fun calcWidthInPixels(inlay: Inlay<*>): Int {
        val font = font(inlay.editor)
        val fontMetrics = inlay.editor.contentComponent.getFontMetrics(font)
        // The width is the pixel length of the whole text in that font, taken from the content
        // component's font metrics.
        return fontMetrics.stringWidth(text)
    }

    private fun font(editor: Editor): Font {
        // The fallback is chosen against this renderer's own text. deriveFont then forces plain
        // style and the scheme's size onto whichever font was picked.
        return UIUtil.getFontWithFallbackIfNeeded(editor.colorsScheme.getFont(EditorFontType.PLAIN), this.text)
            .deriveFont(Font.PLAIN, editor.colorsScheme.editorFontSize.toFloat())
    }

    private fun offsetY(editor: Editor): Int {
        val metrics =
            FontInfo.getFontMetrics(
                font(editor),
                FontInfo.getFontRenderContext(editor.contentComponent)
            )
        val fontHeight = font(editor).createGlyphVector(
            metrics.fontRenderContext,
            text
        ).visualBounds.height
        // The Int line height plus the Double glyph height gives a Double, which is halved and
        // rounded up. For example, a line height of 20 and a glyph height of 13.0 give 16.5, which
        // becomes 17.
        return kotlin.math.ceil(((editor.lineHeight + fontHeight) / 2).toDouble()).toInt()
    }

    override fun paint(
        inlay: Inlay<*>,
        g: Graphics,
        targetRegion: Rectangle,
        textAttributes: TextAttributes
    ) {
        // The same configured colour is passed for both the light and the dark theme variant, so
        // the theme does not change it.
        g.color = JBColor(
            CockpitConfiguration.getInstance().state.codeCompletionColor,
            CockpitConfiguration.getInstance().state.codeCompletionColor
        )
        g.font = font(inlay.editor)
        // The baseline sits at the region top plus the editor ascent, which lines the text up with
        // ordinary text on the same line.
        g.drawString(text, targetRegion.x, targetRegion.y + inlay.editor.ascent)
    }
}
