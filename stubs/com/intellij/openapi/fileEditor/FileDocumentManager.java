// Stand-in for the IntelliJ Platform's FileDocumentManager: one Document per text file, loaded from the file and saved back to it.
package com.intellij.openapi.fileEditor;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.impl.DocumentImpl;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileManager;
import com.intellij.openapi.vfs.newvfs.events.VFileEvent;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FileDocumentManager {
    private static final FileDocumentManager INSTANCE = new FileDocumentManager();
    private final Map<VirtualFile, Document> documents = new ConcurrentHashMap<>();
    private final Map<Document, VirtualFile> files = new ConcurrentHashMap<>();

    public static FileDocumentManager getInstance() {
        return INSTANCE;
    }

    public Document getDocument(VirtualFile file) {
        if (file.isDirectory() || file.getFileType().isBinary()) return null;
        return documents.computeIfAbsent(file, f -> {
            try {
                // Always decoded as UTF-8, and only \r\n becomes \n; the platform's loader uses
                // the file's charset and converts a lone \r too.
                Document document = new DocumentImpl(new String(f.contentsToByteArray(), StandardCharsets.UTF_8).replace("\r\n", "\n"));
                files.put(document, f);
                return document;
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
    }

    public VirtualFile getFile(Document document) {
        return files.get(document);
    }

    public void saveDocument(Document document) {
        VirtualFile file = files.get(document);
        if (file == null) return;
        try {
            file.setBinaryContent(document.getText().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        ApplicationManager.getApplication().getMessageBus().syncPublisher(VirtualFileManager.VFS_CHANGES).after(List.of(new VFileEvent(file)));
    }

    /**
     * Saves every loaded document, changed or not, while the platform saves only unsaved ones.
     */
    public void saveAllDocuments() {
        files.keySet().forEach(this::saveDocument);
    }
}
