// Stand-in for the IntelliJ Platform's InlayProperties: how an inlay sits among the text, set fluently.
package com.intellij.openapi.editor;

public class InlayProperties {
    private boolean relatesToPrecedingText;
    private boolean disableSoftWrapping;
    private int priority;
    private boolean showAbove;

    public InlayProperties relatesToPrecedingText(boolean value) {
        relatesToPrecedingText = value;
        return this;
    }

    public InlayProperties disableSoftWrapping(boolean value) {
        disableSoftWrapping = value;
        return this;
    }

    public InlayProperties showAbove(boolean value) {
        showAbove = value;
        return this;
    }

    public InlayProperties priority(int value) {
        priority = value;
        return this;
    }
}
