// Stand-in for the IntelliJ Platform's KeymapUtil: the text of an action's shortcut, from the keyboard shortcuts plugin.xml declares.
package com.intellij.openapi.keymap;

import javax.swing.KeyStroke;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class KeymapUtil {
    /** Action id to its first keystroke as plugin.xml writes it ("shift alt BACK_SLASH"); the start fills it. */
    public static final Map<String, String> firstKeystrokes = new ConcurrentHashMap<>();

    public static String getFirstKeyboardShortcutText(String actionId) {
        KeyStroke stroke = KeyStroke.getKeyStroke(firstKeystrokes.getOrDefault(actionId, ""));
        if (stroke == null) return "";
        String modifiers = InputEvent.getModifiersExText(stroke.getModifiers());
        return (modifiers.isEmpty() ? "" : modifiers + "+") + KeyEvent.getKeyText(stroke.getKeyCode());
    }
}
