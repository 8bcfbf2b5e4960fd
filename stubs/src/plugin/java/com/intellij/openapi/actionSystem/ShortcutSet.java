// Stand-in for IntelliJ's com.intellij.openapi.actionSystem.ShortcutSet (not in kotlin-compiler): the shortcuts an action answers to.
package com.intellij.openapi.actionSystem;

import org.jetbrains.annotations.NotNull;

public interface ShortcutSet {
    @NotNull
    Shortcut[] getShortcuts();
}
