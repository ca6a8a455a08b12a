// Stand-in for the IntelliJ Platform's VFileEvent: a change of one file (here: its contents were saved).
package com.intellij.openapi.vfs.newvfs.events;

import com.intellij.openapi.vfs.VirtualFile;

public class VFileEvent {
    private final VirtualFile file;

    public VFileEvent(VirtualFile file) {
        this.file = file;
    }

    public VirtualFile getFile() {
        return file;
    }
}
