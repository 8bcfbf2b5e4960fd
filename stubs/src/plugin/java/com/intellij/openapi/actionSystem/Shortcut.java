// Stand-in for IntelliJ's com.intellij.openapi.actionSystem.Shortcut (not in kotlin-compiler): one shortcut of a keymap or an action.
package com.intellij.openapi.actionSystem;

public abstract class Shortcut {
    public static final Shortcut[] EMPTY_ARRAY = new Shortcut[0];
}
