// Stand-in for the IntelliJ Platform's TextAttributes: how text is drawn; nothing is drawn here, so it holds nothing.
package com.intellij.openapi.editor.markup;

public class TextAttributes {
}
