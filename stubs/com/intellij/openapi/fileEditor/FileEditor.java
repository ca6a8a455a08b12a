// Stand-in for the IntelliJ Platform's FileEditor: what shows an open file (a text editor, or a provider's own editor).
package com.intellij.openapi.fileEditor;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.util.UserDataHolder;
import com.intellij.openapi.vfs.VirtualFile;

import javax.swing.JComponent;
import java.beans.PropertyChangeListener;

public interface FileEditor extends UserDataHolder, Disposable {
    JComponent getComponent();

    JComponent getPreferredFocusedComponent();

    String getName();

    void setState(FileEditorState state);

    default VirtualFile getFile() {
        return null;
    }

    boolean isModified();

    boolean isValid();

    void addPropertyChangeListener(PropertyChangeListener listener);

    void removePropertyChangeListener(PropertyChangeListener listener);
}
