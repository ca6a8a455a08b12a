// Stand-in for the IntelliJ Platform's StatusText: the text an empty component shows.
package com.intellij.util.ui;

import com.intellij.ui.SimpleTextAttributes;

public class StatusText {
    private final StringBuilder text = new StringBuilder();

    public StatusText appendText(String text, SimpleTextAttributes attributes) {
        this.text.append(text);
        return this;
    }

    public String getText() {
        return text.toString();
    }
}
