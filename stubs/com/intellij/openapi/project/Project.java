// Stand-in for the IntelliJ Platform's Project: an opened folder with its own services and message bus.
package com.intellij.openapi.project;

import com.intellij.openapi.components.ComponentManager;
import com.intellij.openapi.vfs.VirtualFile;

public interface Project extends ComponentManager {
    String getName();

    String getBasePath();

    VirtualFile getBaseDir();

    VirtualFile getProjectFile();
}
