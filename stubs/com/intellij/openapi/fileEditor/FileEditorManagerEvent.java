// Stand-in for the IntelliJ Platform's FileEditorManagerEvent: the newly selected file of a FileEditorManager.
package com.intellij.openapi.fileEditor;

import com.intellij.openapi.vfs.VirtualFile;

import java.util.EventObject;

public class FileEditorManagerEvent extends EventObject {
    private final VirtualFile newFile;

    public FileEditorManagerEvent(FileEditorManager source, VirtualFile newFile) {
        super(source);
        this.newFile = newFile;
    }

    public FileEditorManager getManager() {
        return (FileEditorManager) getSource();
    }

    public VirtualFile getNewFile() {
        return newFile;
    }
}
