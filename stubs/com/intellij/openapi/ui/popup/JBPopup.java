// Stand-in for the IntelliJ Platform's JBPopup: a list popup; showing it reports its items and picks the one the start's next answer names (by text or 1-based number; none: cancelled).
package com.intellij.openapi.ui.popup;

import com.intellij.openapi.editor.Editor;
import com.intellij.ui.awt.RelativePoint;
import start.Host;

import java.awt.event.InputEvent;
import java.util.List;
import java.util.function.IntConsumer;

public class JBPopup {
    private final String title;
    private final List<String> items;
    private final IntConsumer chosen;

    public JBPopup(String title, List<String> items, IntConsumer chosen) {
        this.title = title;
        this.items = items;
        this.chosen = chosen;
    }

    public void show(RelativePoint point) {
        String answer = Host.INSTANCE.getDialogAnswers().pollFirst();
        int i = answer == null ? -1 : items.indexOf(answer);
        if (i < 0 && answer != null && answer.matches("\\d+")) i = Integer.parseInt(answer) - 1;
        boolean picked = i >= 0 && i < items.size();
        Host.INSTANCE.report("Popup [" + title + "] " + items + " -> " + (picked ? items.get(i) : "Cancel"));
        if (picked) chosen.accept(i);
    }

    public void showInBestPositionFor(Editor editor) {
        show(null);
    }

    public void closeOk(InputEvent e) {
    }
}
