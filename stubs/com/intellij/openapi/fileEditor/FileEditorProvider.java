// Stand-in for the IntelliJ Platform's FileEditorProvider: makes the editor for the files it accepts (plugin.xml's fileEditorProvider, from start.Host.extensions).
package com.intellij.openapi.fileEditor;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

public interface FileEditorProvider {
    boolean accept(Project project, VirtualFile file);

    FileEditor createEditor(Project project, VirtualFile file);

    default String getEditorTypeId() {
        return getClass().getName();
    }

    default FileEditorPolicy getPolicy() {
        return FileEditorPolicy.NONE;
    }
}
