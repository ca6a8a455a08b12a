// Stand-in for the IntelliJ Platform's UnknownFileType: the file type of a binary file.
package com.intellij.openapi.fileTypes;

public class UnknownFileType implements FileType {
    public static final UnknownFileType INSTANCE = new UnknownFileType();

    @Override
    public String getName() {
        return "UNKNOWN";
    }

    @Override
    public boolean isBinary() {
        return true;
    }
}
