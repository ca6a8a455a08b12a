// Stand-in for the IntelliJ Platform's ScrollingModel: nothing is drawn, so scrolling has nothing to do.
package com.intellij.openapi.editor;

public class ScrollingModel {
    public void scrollToCaret(ScrollType scrollType) {
    }
}
