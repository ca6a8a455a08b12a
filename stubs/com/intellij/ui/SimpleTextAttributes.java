// Stand-in for the IntelliJ Platform's SimpleTextAttributes: how a piece of text is drawn (not drawn here).
package com.intellij.ui;

public class SimpleTextAttributes {
    public static final SimpleTextAttributes GRAY_ATTRIBUTES = new SimpleTextAttributes();
}
