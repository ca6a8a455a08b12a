// Stand-in for the IntelliJ Platform's VirtualFileManager: the application topic on which file changes are told.
package com.intellij.openapi.vfs;

import com.intellij.openapi.vfs.newvfs.BulkFileListener;
import com.intellij.util.messages.Topic;

public class VirtualFileManager {
    public static final Topic<BulkFileListener> VFS_CHANGES = new Topic<>("VFS changes", BulkFileListener.class);
}
