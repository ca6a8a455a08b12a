// Stand-in for the IntelliJ Platform's InlayModel: the inline, block and after-line-end inlays of an editor, moved along with edits.
package com.intellij.openapi.editor;

import com.intellij.openapi.editor.event.DocumentEvent;
import com.intellij.openapi.editor.event.DocumentListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class InlayModel {
    private final Editor editor;
    private final List<Inlay<?>> inline = new CopyOnWriteArrayList<>();
    private final List<Inlay<?>> block = new CopyOnWriteArrayList<>();
    private final List<Inlay<?>> afterLineEnd = new CopyOnWriteArrayList<>();

    public InlayModel(Editor editor) {
        this.editor = editor;
        editor.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void documentChanged(DocumentEvent e) {
                for (List<Inlay<?>> list : List.of(inline, block, afterLineEnd)) {
                    // Text inserted exactly at an inlay's offset always goes after the inlay here;
                    // on the platform an inlay not related to preceding text moves past such text.
                    for (Inlay<?> inlay : list) inlay.offset = Caret.shift(inlay.offset, e);
                }
            }
        });
    }

    /**
     * Properties are ignored here, while the platform applies priority, showAbove and soft-wrap
     * settings.
     */
    private <T extends EditorCustomElementRenderer> Inlay<T> add(List<Inlay<?>> list, int offset, InlayProperties properties, T renderer) {
        Inlay<T> inlay = new Inlay<>(editor, list, offset, renderer);
        list.add(inlay);
        return inlay;
    }

    public <T extends EditorCustomElementRenderer> Inlay<T> addInlineElement(int offset, InlayProperties properties, T renderer) {
        return add(inline, offset, properties, renderer);
    }

    public <T extends EditorCustomElementRenderer> Inlay<T> addBlockElement(int offset, InlayProperties properties, T renderer) {
        return add(block, offset, properties, renderer);
    }

    public <T extends EditorCustomElementRenderer> Inlay<T> addAfterLineEndElement(int offset, InlayProperties properties, T renderer) {
        return add(afterLineEnd, offset, properties, renderer);
    }

    private static List<Inlay<?>> inRange(List<Inlay<?>> list, int startOffset, int endOffset) {
        return list.stream().filter(i -> i.offset >= startOffset && i.offset <= endOffset).toList();
    }

    public List<Inlay<?>> getInlineElementsInRange(int startOffset, int endOffset) {
        return inRange(inline, startOffset, endOffset);
    }

    public List<Inlay<?>> getBlockElementsInRange(int startOffset, int endOffset) {
        return inRange(block, startOffset, endOffset);
    }

    public List<Inlay<?>> getAfterLineEndElementsInRange(int startOffset, int endOffset) {
        return inRange(afterLineEnd, startOffset, endOffset);
    }
}
