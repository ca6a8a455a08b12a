// Stand-in for the IntelliJ Platform's PopupChooserBuilder: makes a popup choosing one item of a JList.
package com.intellij.openapi.ui.popup;

import javax.swing.JList;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * The popup lists each model element as String.valueOf text and hands the chosen element to the
 * callback.
 */
public class PopupChooserBuilder<T> {
    private final JList<T> list;
    private String title;
    private Consumer<? super T> callback = item -> {};

    public PopupChooserBuilder(JList<T> list) {
        this.list = list;
    }

    public PopupChooserBuilder<T> setItemChosenCallback(Consumer<? super T> callback) {
        this.callback = callback;
        return this;
    }

    public PopupChooserBuilder<T> setTitle(String title) {
        this.title = title;
        return this;
    }

    public JBPopup createPopup() {
        List<String> items = new ArrayList<>();
        for (int i = 0; i < list.getModel().getSize(); i++) items.add(String.valueOf(list.getModel().getElementAt(i)));
        return new JBPopup(title, items, i -> callback.accept(list.getModel().getElementAt(i)));
    }
}
