// Stand-in for the IntelliJ Platform's FileType: the kind of a file, by name; binary files have no text.
package com.intellij.openapi.fileTypes;

public interface FileType {
    String getName();

    default boolean isBinary() {
        return false;
    }
}
