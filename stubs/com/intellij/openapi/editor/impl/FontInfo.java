// Stand-in for the IntelliJ Platform's FontInfo: font metrics without a screen, from an offscreen image.
package com.intellij.openapi.editor.impl;

import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.font.FontRenderContext;
import java.awt.image.BufferedImage;

public class FontInfo {
    public static FontMetrics getFontMetrics(Font font, FontRenderContext context) {
        // Only the context's antialiasing and fractional-metrics hints are applied; its transform
        // is not, so a scaled context gives unscaled metrics.
        Graphics2D g = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, context.getAntiAliasingHint());
        g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, context.getFractionalMetricsHint());
        return g.getFontMetrics(font);
    }

    public static FontRenderContext getFontRenderContext(Component component) {
        return component.getFontMetrics(component.getFont()).getFontRenderContext();
    }
}
