// Stand-in for the IntelliJ Platform's VirtualFile: a file or folder with a name, a path, a file type and contents.
package com.intellij.openapi.vfs;

import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.fileTypes.FileTypeManager;

import java.io.IOException;

public abstract class VirtualFile {
    public abstract String getName();

    public abstract String getPath();

    public String getUrl() {
        return "file://" + getPath();
    }

    public boolean isDirectory() {
        return false;
    }

    public boolean isValid() {
        return true;
    }

    public VirtualFile[] getChildren() {
        return new VirtualFile[0];
    }

    public VirtualFile findChild(String name) {
        for (VirtualFile child : getChildren()) if (child.getName().equals(name)) return child;
        return null;
    }

    public FileType getFileType() {
        return FileTypeManager.getInstance().getFileTypeByFileName(getName());
    }

    public abstract byte[] contentsToByteArray() throws IOException;

    /**
     * Always throws here unless a subclass overrides it, whereas the IntelliJ Platform's
     * VirtualFile writes the bytes through its output stream.
     */
    public void setBinaryContent(byte[] content) throws IOException {
        throw new IOException(getUrl() + " is read-only");
    }

    @Override
    public String toString() {
        return getUrl();
    }
}
