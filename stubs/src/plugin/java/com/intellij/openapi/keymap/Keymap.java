// Stand-in for IntelliJ's com.intellij.openapi.keymap.Keymap (not in kotlin-compiler): the shortcuts
// of action ids. The host has no IDE keymap of its own: an id has the shortcut set of the action
// registered under it (ActionManager), none when there is no such action.
package com.intellij.openapi.keymap;

import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.Shortcut;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class Keymap {
    @NotNull
    public Shortcut[] getShortcuts(@Nullable String actionId) {
        AnAction action = actionId == null ? null : ActionManager.getInstance().getAction(actionId);
        return action == null ? Shortcut.EMPTY_ARRAY : action.getShortcutSet().getShortcuts();
    }
}
