// Stand-in for IntelliJ's com.intellij.openapi.actionSystem.CommonShortcuts (not in kotlin-compiler): the shortcut sets its callers ask for.
package com.intellij.openapi.actionSystem;

import java.awt.event.KeyEvent;

import javax.swing.KeyStroke;

import org.jetbrains.annotations.NotNull;

public class CommonShortcuts {
    @NotNull
    public static ShortcutSet getDelete() {
        return new CustomShortcutSet(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0));
    }
}
