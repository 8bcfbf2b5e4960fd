// Stand-in for IntelliJ's com.intellij.openapi.keymap.Keymap (not in kotlin-compiler): the shortcuts
// of action ids. The host has no IDE keymap: an id has the shortcuts added to the keymap for it, else
// the shortcut set of the action registered under it (ActionManager).
package com.intellij.openapi.keymap;

import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.Shortcut;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class Keymap {
    private final String name;
    private final Map<String, List<Shortcut>> shortcuts = new ConcurrentHashMap<>();

    public Keymap(@NotNull String name) {
        this.name = name;
    }

    @NotNull
    public String getName() {
        return name;
    }

    @NotNull
    public Shortcut[] getShortcuts(@Nullable String actionId) {
        if (actionId == null) {
            return Shortcut.EMPTY_ARRAY;
        }
        List<Shortcut> own = shortcuts.get(actionId);
        if (own != null && !own.isEmpty()) {
            return own.toArray(Shortcut.EMPTY_ARRAY);
        }
        AnAction action = ActionManager.getInstance().getAction(actionId);
        return action == null ? Shortcut.EMPTY_ARRAY : action.getShortcutSet().getShortcuts();
    }

    public void addShortcut(@NotNull String actionId, @NotNull Shortcut shortcut) {
        shortcuts.computeIfAbsent(actionId, id -> new ArrayList<>()).add(shortcut);
    }

    public void removeShortcut(@NotNull String actionId, @NotNull Shortcut shortcut) {
        List<Shortcut> list = shortcuts.get(actionId);
        if (list != null) {
            list.remove(shortcut);
        }
    }
}
