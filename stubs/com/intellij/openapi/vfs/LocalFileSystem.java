// Stand-in for the IntelliJ Platform's LocalFileSystem: the VirtualFiles of the disk, backed by java.io.File (one per path).
package com.intellij.openapi.vfs;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Files are looked up on disk through java.io.File, and each absolute, normalized path keeps one
 * VirtualFile object that stays cached after the file is deleted; isValid then reports false.
 */
public class LocalFileSystem {
    private static final LocalFileSystem INSTANCE = new LocalFileSystem();
    private final Map<String, VirtualFile> files = new ConcurrentHashMap<>();

    public static LocalFileSystem getInstance() {
        return INSTANCE;
    }

    public VirtualFile findFileByPath(String path) {
        File file = new File(path).toPath().toAbsolutePath().normalize().toFile();
        return file.exists() ? files.computeIfAbsent(file.getPath(), p -> new Local(file)) : null;
    }

    /**
     * Both refresh methods only look the path up, with no refresh step.
     */
    public VirtualFile refreshAndFindFileByPath(String path) {
        return findFileByPath(path);
    }

    public VirtualFile refreshAndFindFileByIoFile(File file) {
        return findFileByPath(file.getPath());
    }

    private final class Local extends VirtualFile {
        private final File file;

        Local(File file) {
            this.file = file;
        }

        @Override
        public String getName() {
            return file.getName();
        }

        @Override
        public String getPath() {
            return file.getPath();
        }

        @Override
        public boolean isDirectory() {
            return file.isDirectory();
        }

        @Override
        public boolean isValid() {
            return file.exists();
        }

        @Override
        public VirtualFile[] getChildren() {
            File[] children = file.listFiles();
            if (children == null) return new VirtualFile[0];
            Arrays.sort(children);
            return Arrays.stream(children).map(f -> findFileByPath(f.getPath())).filter(Objects::nonNull).toArray(VirtualFile[]::new);
        }

        @Override
        public byte[] contentsToByteArray() throws IOException {
            return Files.readAllBytes(file.toPath());
        }

        @Override
        public void setBinaryContent(byte[] content) throws IOException {
            Files.write(file.toPath(), content);
        }
    }
}
