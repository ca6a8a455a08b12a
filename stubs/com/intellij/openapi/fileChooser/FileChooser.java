// Stand-in for the IntelliJ Platform's FileChooser: the chosen path is the start's next answer (relative to the project; none: cancelled).
package com.intellij.openapi.fileChooser;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import start.Host;

import java.io.File;

public class FileChooser {
    public static VirtualFile chooseFile(FileChooserDescriptor descriptor, Project project, VirtualFile toSelect) {
        String answer = Host.INSTANCE.getDialogAnswers().pollFirst();
        Host.INSTANCE.report("File chooser [" + descriptor.getTitle() + "] -> " + (answer == null ? "Cancel" : answer));
        if (answer == null) return null;
        File file = new File(answer);
        if (!file.isAbsolute() && project != null) file = new File(project.getBasePath(), answer);
        return LocalFileSystem.getInstance().findFileByPath(file.getAbsolutePath());
    }
}
