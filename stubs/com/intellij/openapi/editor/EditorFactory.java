// Stand-in for the IntelliJ Platform's EditorFactory: creates editors; its multicaster hears every editor and document.
package com.intellij.openapi.editor;

import com.intellij.openapi.editor.event.EditorEventMulticaster;
import com.intellij.openapi.editor.impl.EditorImpl;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.project.Project;

public class EditorFactory {
    private static final EditorFactory INSTANCE = new EditorFactory();
    private final EditorEventMulticaster eventMulticaster = new EditorEventMulticaster();

    public static EditorFactory getInstance() {
        return INSTANCE;
    }

    public EditorEventMulticaster getEventMulticaster() {
        return eventMulticaster;
    }

    /**
     * No listener hears of the new editor, unlike the platform, which calls
     * EditorFactoryListener.editorCreated.
     */
    public Editor createEditor(Document document, Project project) {
        return new EditorImpl(document, project, FileDocumentManager.getInstance().getFile(document));
    }
}
