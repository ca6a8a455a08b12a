// Stand-in for the IntelliJ Platform's ListPopup: a popup listing actions.
package com.intellij.openapi.ui.popup;

import java.util.List;
import java.util.function.IntConsumer;

public class ListPopup extends JBPopup {
    public ListPopup(String title, List<String> items, IntConsumer chosen) {
        super(title, items, chosen);
    }
}
