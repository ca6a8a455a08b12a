// Stand-in for the IntelliJ Platform's FileTooBigException: a file too large to load.
package com.intellij.openapi.util.io;

import java.io.IOException;

public class FileTooBigException extends IOException {
    public FileTooBigException(String message) {
        super(message);
    }
}
