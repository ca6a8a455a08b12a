// Stand-in for the IntelliJ Platform's FileTypeManager: a file's type by its extension (a few languages, known binaries, else plain text).
package com.intellij.openapi.fileTypes;

import com.intellij.lang.Language;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Maps a file name to a type by its lowercased last extension, using a fixed table of five
 * languages and a fixed binary list, where the platform resolves types that it and its plugins
 * register; other extensions give plain text.
 */
public class FileTypeManager {
    private static final FileTypeManager INSTANCE = new FileTypeManager();
    private static final Set<String> BINARY = Set.of("png", "jpg", "jpeg", "gif", "ico", "class", "jar", "zip", "gz", "pdf", "exe", "so", "dll", "bin");
    private final Map<String, FileType> byExtension = new HashMap<>();

    private FileTypeManager() {
        add(new LanguageFileType("JAVA", new Language("JAVA", "Java")), "java");
        add(new LanguageFileType("Kotlin", new Language("kotlin", "Kotlin")), "kt", "kts");
        add(new LanguageFileType("JavaScript", new Language("JavaScript", "JavaScript")), "js", "mjs", "cjs", "jsx");
        add(new LanguageFileType("TypeScript", new Language("TypeScript", "TypeScript")), "ts", "tsx");
        add(new LanguageFileType("Python", new Language("Python", "Python")), "py");
    }

    private void add(FileType type, String... extensions) {
        for (String extension : extensions) byExtension.put(extension, type);
    }

    public static FileTypeManager getInstance() {
        return INSTANCE;
    }

    public FileType getFileTypeByFileName(String name) {
        int dot = name.lastIndexOf('.');
        String extension = dot < 0 ? "" : name.substring(dot + 1).toLowerCase();
        return BINARY.contains(extension) ? UnknownFileType.INSTANCE : byExtension.getOrDefault(extension, PlainTextFileType.INSTANCE);
    }
}
