// Stand-in for the IntelliJ Platform's ComponentPopupBuilder: a popup around a component; showing it types the start's next answer into the focused text component and closes the popup with OK (none: cancelled).
package com.intellij.openapi.ui.popup;

import com.intellij.ui.awt.RelativePoint;
import start.Host;

import javax.swing.JComponent;
import javax.swing.text.JTextComponent;
import java.awt.event.InputEvent;
import java.util.List;

public class ComponentPopupBuilder {
    private final JComponent focus;
    private String title;
    private Runnable okHandler = () -> {};

    ComponentPopupBuilder(JComponent content, JComponent focus) {
        this.focus = focus;
    }

    public ComponentPopupBuilder setTitle(String title) {
        this.title = title;
        return this;
    }

    public ComponentPopupBuilder setOkHandler(Runnable okHandler) {
        this.okHandler = okHandler;
        return this;
    }

    public JBPopup createPopup() {
        return new JBPopup(title, List.of(), i -> {}) {
            @Override
            public void show(RelativePoint point) {
                String answer = Host.INSTANCE.getDialogAnswers().pollFirst();
                Host.INSTANCE.report("Popup [" + title + "] (input) -> " + (answer == null ? "Cancel" : answer));
                if (answer == null) return;
                ((JTextComponent) focus).setText(answer);
                closeOk(null);
            }

            @Override
            public void closeOk(InputEvent e) {
                okHandler.run();
            }
        };
    }
}
