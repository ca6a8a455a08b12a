// Stand-in for the IntelliJ Platform's LightVirtualFile: a file that lives only in memory.
package com.intellij.testFramework;

import com.intellij.openapi.vfs.VirtualFile;

import java.nio.charset.StandardCharsets;

/**
 * Holds the text in memory and always converts bytes as UTF-8, where the platform class uses the
 * file's charset.
 */
public class LightVirtualFile extends VirtualFile {
    private final String name;
    private volatile String content;

    public LightVirtualFile(String name) {
        this(name, "");
    }

    public LightVirtualFile(String name, CharSequence content) {
        this.name = name;
        this.content = content.toString();
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getPath() {
        return name;
    }

    @Override
    public String getUrl() {
        return "mock://" + name;
    }

    @Override
    public byte[] contentsToByteArray() {
        return content.getBytes(StandardCharsets.UTF_8);
    }

    @Override
    public void setBinaryContent(byte[] bytes) {
        content = new String(bytes, StandardCharsets.UTF_8);
    }
}
