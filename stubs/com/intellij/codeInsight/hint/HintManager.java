// Stand-in for the IntelliJ Platform's HintManager: a hint shown over an editor is reported to the start.
package com.intellij.codeInsight.hint;

import com.intellij.openapi.editor.Editor;

public class HintManager {
    private static final HintManager INSTANCE = new HintManager();

    public static HintManager getInstance() {
        return INSTANCE;
    }

    public void showInformationHint(Editor editor, String text) {
        start.Host.INSTANCE.report("hint: " + text);
    }
}
