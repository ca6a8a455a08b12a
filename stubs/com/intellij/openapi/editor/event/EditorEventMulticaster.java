// Stand-in for the IntelliJ Platform's EditorEventMulticaster: listeners that hear the changes of every document, selection and caret.
package com.intellij.openapi.editor.event;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.util.Disposer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class EditorEventMulticaster {
    /**
     * Public so that stub classes read these lists when they fire, as DocumentImpl does with
     * documentListeners; the platform's multicaster interface exposes no listener lists.
     */
    public final List<DocumentListener> documentListeners = new CopyOnWriteArrayList<>();
    public final List<SelectionListener> selectionListeners = new CopyOnWriteArrayList<>();
    public final List<CaretListener> caretListeners = new CopyOnWriteArrayList<>();

    private static <L> void add(List<L> list, L listener, Disposable parentDisposable) {
        list.add(listener);
        Disposer.register(parentDisposable, () -> list.remove(listener));
    }

    public void addDocumentListener(DocumentListener listener, Disposable parentDisposable) {
        add(documentListeners, listener, parentDisposable);
    }

    public void addSelectionListener(SelectionListener listener, Disposable parentDisposable) {
        add(selectionListeners, listener, parentDisposable);
    }

    public void addCaretListener(CaretListener listener, Disposable parentDisposable) {
        add(caretListeners, listener, parentDisposable);
    }
}
