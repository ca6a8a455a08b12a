// Stand-in for the IntelliJ Platform's Lookup: the code completion popup shown in an editor.
package com.intellij.codeInsight.lookup;

import com.intellij.openapi.editor.Editor;

public interface Lookup {
    Editor getEditor();
}
