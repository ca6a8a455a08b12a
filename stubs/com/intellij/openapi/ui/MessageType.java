// Stand-in for the IntelliJ Platform's MessageType: the kind of a notification balloon.
package com.intellij.openapi.ui;

public class MessageType {
    public static final MessageType ERROR = new MessageType("Error");

    private final String name;

    private MessageType(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
