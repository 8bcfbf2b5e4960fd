// Stand-in for IntelliJ's com.intellij.openapi.keymap.KeymapUtil (not in kotlin-compiler): the active
// keymap's shortcuts of an action id, and the text of a shortcut or key stroke (as AWT names the keys).
package com.intellij.openapi.keymap;

import com.intellij.openapi.actionSystem.CustomShortcutSet;
import com.intellij.openapi.actionSystem.KeyboardShortcut;
import com.intellij.openapi.actionSystem.Shortcut;
import com.intellij.openapi.actionSystem.ShortcutSet;

import java.awt.event.KeyEvent;

import javax.swing.KeyStroke;

import org.jetbrains.annotations.NotNull;

public final class KeymapUtil {
    private KeymapUtil() {
    }

    @NotNull
    public static ShortcutSet getActiveKeymapShortcuts(@NotNull String actionId) {
        return new CustomShortcutSet(KeymapManager.getInstance().getActiveKeymap().getShortcuts(actionId));
    }

    @NotNull
    public static String getShortcutText(@NotNull Shortcut shortcut) {
        if (shortcut instanceof KeyboardShortcut) {
            KeyboardShortcut keyboard = (KeyboardShortcut) shortcut;
            String text = getKeystrokeText(keyboard.getFirstKeyStroke());
            return keyboard.getSecondKeyStroke() == null ? text : text + ", " + getKeystrokeText(keyboard.getSecondKeyStroke());
        }
        // Mouse and other non-keyboard shortcuts fall back to toString here, whereas IntelliJ
        // gives mouse shortcuts their own readable text.
        return shortcut.toString();
    }

    @NotNull
    public static String getKeystrokeText(@NotNull KeyStroke keyStroke) {
        String modifiers = KeyEvent.getModifiersExText(keyStroke.getModifiers());
        String key = KeyEvent.getKeyText(keyStroke.getKeyCode());
        return modifiers.isEmpty() ? key : modifiers + "+" + key;
    }
}
