// Stand-in for the IntelliJ Platform's Balloon: a notification bubble; showing it reports its text.
package com.intellij.openapi.ui.popup;

import com.intellij.ui.awt.RelativePoint;
import start.Host;

public class Balloon {
    private final String text;

    public Balloon(String text) {
        this.text = text;
    }

    public void show(RelativePoint target, Position preferredPosition) {
        Host.INSTANCE.report("Balloon " + text);
    }

    public enum Position { below, above, atLeft, atRight }
}
