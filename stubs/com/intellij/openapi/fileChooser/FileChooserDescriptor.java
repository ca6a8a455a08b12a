// Stand-in for the IntelliJ Platform's FileChooserDescriptor: what a file chooser asks for, with its title.
package com.intellij.openapi.fileChooser;

public class FileChooserDescriptor {
    private String title;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
