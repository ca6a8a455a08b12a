// Stand-in for the IntelliJ Platform's PlainTextFileType: the file type of plain text.
package com.intellij.openapi.fileTypes;

import com.intellij.lang.Language;

public class PlainTextFileType extends LanguageFileType {
    public static final PlainTextFileType INSTANCE = new PlainTextFileType();

    private PlainTextFileType() {
        super("PLAIN_TEXT", new Language("TEXT", "Plain text"));
    }
}
