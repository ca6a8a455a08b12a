// Stand-in for the IntelliJ Platform's TextEditor: the file editor around an Editor.
package com.intellij.openapi.fileEditor;

import com.intellij.openapi.editor.Editor;

public interface TextEditor extends FileEditor {
    Editor getEditor();
}
