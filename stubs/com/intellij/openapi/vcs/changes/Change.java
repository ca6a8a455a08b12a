// Stand-in for the IntelliJ Platform's Change: a file's before and after revisions; the type follows from which exist.
package com.intellij.openapi.vcs.changes;

import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;

/**
 * The type comes only from which revisions exist and whether their paths match.
 */
public class Change {
    private final ContentRevision beforeRevision;
    private final ContentRevision afterRevision;

    public Change(ContentRevision beforeRevision, ContentRevision afterRevision) {
        this.beforeRevision = beforeRevision;
        this.afterRevision = afterRevision;
    }

    public ContentRevision getBeforeRevision() {
        return beforeRevision;
    }

    public ContentRevision getAfterRevision() {
        return afterRevision;
    }

    public Type getType() {
        if (beforeRevision == null) return Type.NEW;
        if (afterRevision == null) return Type.DELETED;
        return beforeRevision.getFile().getPath().equals(afterRevision.getFile().getPath()) ? Type.MODIFICATION : Type.MOVED;
    }

    public VirtualFile getVirtualFile() {
        return afterRevision == null ? null : LocalFileSystem.getInstance().findFileByPath(afterRevision.getFile().getPath());
    }

    public enum Type { MODIFICATION, NEW, DELETED, MOVED }
}
