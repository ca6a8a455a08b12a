// Stand-in for the IntelliJ Platform's DialogBuilder: a modal dialog around a panel; showing it reports the panel's
// labels and buttons and clicks the button the start's next answer names (none: the dialog is closed).
package com.intellij.openapi.ui;

import start.Host;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import java.awt.Component;
import java.awt.Container;
import java.util.ArrayList;
import java.util.List;

public class DialogBuilder {
    private String title;
    private JComponent panel;

    public DialogBuilder title(String title) {
        this.title = title;
        return this;
    }

    public void setCenterPanel(JComponent panel) {
        this.panel = panel;
    }

    public int show() {
        List<Component> parts = new ArrayList<>();
        collect(panel, parts);
        List<String> texts = parts.stream().map(c -> c instanceof JLabel l ? l.getText() : "[" + ((AbstractButton) c).getText() + "]").toList();
        String answer = Host.INSTANCE.getDialogAnswers().pollFirst();
        Host.INSTANCE.report("Dialog [" + title + "] " + texts + " -> " + (answer == null ? "Close" : answer));
        parts.stream().filter(c -> c instanceof AbstractButton b && b.getText().equals(answer)).forEach(c -> ((AbstractButton) c).doClick());
        return 0;
    }

    public void dispose() {
        Host.INSTANCE.report("Dialog [" + title + "] closed");
    }

    private static void collect(Component c, List<Component> parts) {
        if (c instanceof JLabel || c instanceof AbstractButton) parts.add(c);
        else if (c instanceof Container container) for (Component child : container.getComponents()) collect(child, parts);
    }
}
