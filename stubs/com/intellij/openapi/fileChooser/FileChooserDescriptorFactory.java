// Stand-in for the IntelliJ Platform's FileChooserDescriptorFactory: makes file chooser descriptors.
package com.intellij.openapi.fileChooser;

public class FileChooserDescriptorFactory {
    public static FileChooserDescriptor createSingleFolderDescriptor() {
        return new FileChooserDescriptor();
    }
}
