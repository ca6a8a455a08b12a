// Stand-in for the IntelliJ Platform's LocalChangeListDiffRequest: the diff of a changed file in a local change list.
package com.intellij.openapi.vcs.changes.actions.diff.lst;

import com.intellij.diff.requests.DiffRequest;
import com.intellij.openapi.vfs.VirtualFile;

public class LocalChangeListDiffRequest extends DiffRequest {
    private final VirtualFile virtualFile;

    public LocalChangeListDiffRequest(VirtualFile virtualFile) {
        this.virtualFile = virtualFile;
    }

    public VirtualFile getVirtualFile() {
        return virtualFile;
    }

    @Override
    public String getTitle() {
        return virtualFile.getName();
    }
}
