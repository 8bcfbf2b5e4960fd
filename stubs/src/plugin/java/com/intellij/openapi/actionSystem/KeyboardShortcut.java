// Stand-in for IntelliJ's com.intellij.openapi.actionSystem.KeyboardShortcut (not in kotlin-compiler): a shortcut of one or two key strokes.
package com.intellij.openapi.actionSystem;

import javax.swing.KeyStroke;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * With no equals or hashCode here, two shortcuts of the same strokes compare unequal, unlike the
 * platform's.
 */
public final class KeyboardShortcut extends Shortcut {
    private final KeyStroke firstKeyStroke;
    private final KeyStroke secondKeyStroke;

    public KeyboardShortcut(@NotNull KeyStroke firstKeyStroke, @Nullable KeyStroke secondKeyStroke) {
        this.firstKeyStroke = firstKeyStroke;
        this.secondKeyStroke = secondKeyStroke;
    }

    @NotNull
    public KeyStroke getFirstKeyStroke() {
        return firstKeyStroke;
    }

    @Nullable
    public KeyStroke getSecondKeyStroke() {
        return secondKeyStroke;
    }

    @Override
    public String toString() {
        return secondKeyStroke == null ? firstKeyStroke.toString() : firstKeyStroke + ", " + secondKeyStroke;
    }
}
