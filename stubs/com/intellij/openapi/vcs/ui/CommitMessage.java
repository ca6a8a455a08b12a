// Stand-in for the IntelliJ Platform's CommitMessage: the commit dialog's message field.
package com.intellij.openapi.vcs.ui;

import javax.swing.JPanel;
import javax.swing.JTextArea;

public class CommitMessage extends JPanel {
    private final JTextArea editorField = new JTextArea();

    public JTextArea getEditorField() {
        return editorField;
    }

    public void setCommitMessage(String message) {
        editorField.setText(message);
    }

    public String getComment() {
        return editorField.getText();
    }
}
