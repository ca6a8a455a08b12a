/*
 * Renders a multi-line completion as a block inlay drawn in gray. Its width is the pixel width of
 * the widest line, and its height is one editor line height per line of text. During painting, the
 * first line is skipped and every later line is stacked one line height apart, starting at the top
 * of the region.
 */
package com.gitlab.norvanor.autocomplete

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.EditorCustomElementRenderer
import com.intellij.openapi.editor.Inlay
import com.intellij.openapi.editor.colors.EditorFontType
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.editor.markup.TextAttributes
import com.intellij.ui.JBColor
import com.intellij.util.ui.UIUtil
import java.awt.Font
import java.awt.Graphics
import java.awt.Rectangle

class CockpitMultilineCustomElementRenderer(val editor: Editor, val text: String) :
    EditorCustomElementRenderer {
    override fun calcWidthInPixels(inlay: Inlay<*>): Int {
        // The text is split with lines(), so a trailing newline adds an empty line. For example,
        // "a\n" yields two entries.
        val textLinesList = text.lines()
        var maxLen: Int = 0;
        for(line in textLinesList) {
            // This cast requires the inlay's editor to be an EditorImpl, otherwise it throws
            // ClassCastException.
            val len = (inlay.editor as EditorImpl).getFontMetrics(Font.PLAIN).stringWidth(line);
            if( len > maxLen) {
                maxLen = len;
            }
        }
        return maxLen
    }

    override fun calcHeightInPixels(inlay: Inlay<*>): Int {
        // For example, "a\nbc" with a line height of 18 gives 2 × 18 = 36 pixels.
        return (inlay.editor as EditorImpl).lineHeight * text.lines().size
    }

    /**
     * The font comes from the editor passed to the constructor, not from the inlay's editor.
     */
    protected fun getFont(): Font {
        return UIUtil.getFontWithFallbackIfNeeded(editor.colorsScheme.getFont(EditorFontType.PLAIN), text)
            .deriveFont(Font.PLAIN, editor.colorsScheme.editorFontSize.toFloat());
    }

    override fun paint(
        inlay: Inlay<*>,
        g: Graphics,
        targetRegion: Rectangle,
        textAttributes: TextAttributes
    ) {
        g.color = JBColor.GRAY;
        g.font = getFont();
        // Starting at minus one line height places line k at (k−1) line heights below the region
        // top. The second line therefore lands at offset 0, and the third at one line height.
        var additionalYOffset = -editor.lineHeight;
        var isFirstLine = true;
        // The first line is not drawn here; only the following lines are painted below it.
        for (line in text.lines()) {
            if(!isFirstLine)
            {
                g.drawString(line, targetRegion.x, targetRegion.y + inlay.editor.ascent + additionalYOffset);
            }
            additionalYOffset += editor.lineHeight;
            isFirstLine = false;
        }
    }
}
