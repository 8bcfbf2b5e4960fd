// Stand-in for IntelliJ's com.intellij.openapi.actionSystem.CustomShortcutSet (not in kotlin-compiler):
// a shortcut set made of the callers' key strokes or shortcuts.
package com.intellij.openapi.actionSystem;

import java.util.ArrayList;
import java.util.List;

import javax.swing.KeyStroke;

import org.jetbrains.annotations.NotNull;

public class CustomShortcutSet implements ShortcutSet {
    private final Shortcut[] shortcuts;

    public CustomShortcutSet(@NotNull KeyStroke... keyStrokes) {
        shortcuts = new Shortcut[keyStrokes.length];
        for (int i = 0; i < keyStrokes.length; i++) {
            shortcuts[i] = new KeyboardShortcut(keyStrokes[i], null);
        }
    }

    public CustomShortcutSet(@NotNull Shortcut... shortcuts) {
        this.shortcuts = shortcuts.clone();
    }

    /** Key strokes in KeyStroke.getKeyStroke(String) form ("meta BACK_SPACE"); unknown ones are left out. */
    @NotNull
    public static CustomShortcutSet fromString(@NotNull String... keyStrokes) {
        List<Shortcut> list = new ArrayList<>();
        for (String s : keyStrokes) {
            KeyStroke stroke = KeyStroke.getKeyStroke(s);
            if (stroke != null) {
                list.add(new KeyboardShortcut(stroke, null));
            }
        }
        return new CustomShortcutSet(list.toArray(Shortcut.EMPTY_ARRAY));
    }

    @NotNull
    @Override
    public Shortcut[] getShortcuts() {
        return shortcuts.clone();
    }
}
