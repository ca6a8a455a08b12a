// Stand-in for the IntelliJ Platform's ContentRevision: a file's path and text in one revision.
package com.intellij.openapi.vcs.changes;

import com.intellij.openapi.vcs.FilePath;

public interface ContentRevision {
    String getContent();

    FilePath getFile();
}
