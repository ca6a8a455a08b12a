// Stand-in for the IntelliJ Platform's FileEditorManager: a project's open files, each in one editor (a provider's, else a text editor), and the selected one; tells its listeners on the project's bus.
package com.intellij.openapi.fileEditor;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.EditorFactory;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.vfs.VirtualFile;

import javax.swing.JComponent;
import java.beans.PropertyChangeListener;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FileEditorManager {
    private static final Map<Project, FileEditorManager> managers = new ConcurrentHashMap<>();
    private final Project project;
    private final Map<VirtualFile, FileEditor> editors = Collections.synchronizedMap(new LinkedHashMap<>());
    private volatile VirtualFile selected;

    private FileEditorManager(Project project) {
        this.project = project;
    }

    public static FileEditorManager getInstance(Project project) {
        return managers.computeIfAbsent(project, FileEditorManager::new);
    }

    public Project getProject() {
        return project;
    }

    private FileEditorManagerListener publisher() {
        return project.getMessageBus().syncPublisher(FileEditorManagerListener.FILE_EDITOR_MANAGER);
    }

    /**
     * focusEditor is not used here, while the platform's manager moves focus into the editor when
     * it is true.
     */
    public FileEditor[] openFile(VirtualFile file, boolean focusEditor) {
        FileEditor editor = editors.get(file);
        boolean opened = editor == null;
        if (opened) {
            editor = create(file);
            if (editor == null) return new FileEditor[0];
            editors.put(file, editor);
        }
        select(file, opened);
        return new FileEditor[]{editor};
    }

    private FileEditor create(VirtualFile file) {
        for (Object provider : start.Host.INSTANCE.getExtensions().getOrDefault("fileEditorProvider", List.of())) {
            if (((FileEditorProvider) provider).accept(project, file)) return ((FileEditorProvider) provider).createEditor(project, file);
        }
        Document document = FileDocumentManager.getInstance().getDocument(file);
        return document == null ? null : new Text(EditorFactory.getInstance().createEditor(document, project), file);
    }

    private void select(VirtualFile file, boolean opened) {
        boolean changed = selected != file;
        selected = file;
        if (opened) publisher().fileOpened(this, file);
        if (changed) {
            publisher().selectionChanged(new FileEditorManagerEvent(this, file));
        }
    }

    public Editor openTextEditor(OpenFileDescriptor descriptor, boolean focusEditor) {
        FileEditor[] opened = openFile(descriptor.getFile(), focusEditor);
        return opened.length > 0 && opened[0] instanceof TextEditor text ? text.getEditor() : null;
    }

    public void closeFile(VirtualFile file) {
        if (!editors.containsKey(file)) return;
        publisher().fileClosed(this, file);
        com.intellij.openapi.util.Disposer.dispose(editors.remove(file));
        if (selected == file) {
            VirtualFile[] open = getOpenFiles();
            select(open.length == 0 ? null : open[open.length - 1], false);
        }
    }

    public FileEditor getSelectedEditor() {
        VirtualFile file = selected;
        return file == null ? null : editors.get(file);
    }

    public Editor getSelectedTextEditor() {
        return getSelectedEditor() instanceof TextEditor text ? text.getEditor() : null;
    }

    public VirtualFile[] getOpenFiles() {
        synchronized (editors) {
            return editors.keySet().toArray(new VirtualFile[0]);
        }
    }

    public FileEditor[] getEditors(VirtualFile file) {
        FileEditor editor = editors.get(file);
        return editor == null ? new FileEditor[0] : new FileEditor[]{editor};
    }

    private record Text(Editor editor, VirtualFile file) implements TextEditor {
        @Override
        public Editor getEditor() {
            return editor;
        }

        @Override
        public VirtualFile getFile() {
            return file;
        }

        @Override
        public JComponent getComponent() {
            return editor.getContentComponent();
        }

        @Override
        public JComponent getPreferredFocusedComponent() {
            return editor.getContentComponent();
        }

        @Override
        public String getName() {
            return "Text";
        }

        @Override
        public void setState(FileEditorState state) {
        }

        /**
         * Always false, while the platform's text editor reports whether the file's document has
         * unsaved changes.
         */
        @Override
        public boolean isModified() {
            return false;
        }

        @Override
        public boolean isValid() {
            return true;
        }

        @Override
        public void addPropertyChangeListener(PropertyChangeListener listener) {
        }

        @Override
        public void removePropertyChangeListener(PropertyChangeListener listener) {
        }

        /**
         * User data is dropped, so this always gives null, while the platform's text editor keeps
         * what putUserData stores.
         */
        @Override
        public <T> T getUserData(Key<T> key) {
            return null;
        }

        @Override
        public <T> void putUserData(Key<T> key, T value) {
        }

        /**
         * Does nothing, so the editor made through EditorFactory is not released, unlike in the
         * platform's text editor.
         */
        @Override
        public void dispose() {
        }
    }
}
