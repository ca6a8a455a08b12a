// Stand-in for the IntelliJ Platform's FilePath: the path of a file in a revision.
package com.intellij.openapi.vcs;

public interface FilePath {
    String getPath();
}
