// Stand-in for IntelliJ's com.intellij.openapi.keymap.KeymapManager (not in kotlin-compiler): hands out the active keymap (the host has one).
package com.intellij.openapi.keymap;

import org.jetbrains.annotations.NotNull;

public class KeymapManager {
    private static final KeymapManager INSTANCE = new KeymapManager();

    private final Keymap activeKeymap = new Keymap();

    public static KeymapManager getInstance() {
        return INSTANCE;
    }

    @NotNull
    public Keymap getActiveKeymap() {
        return activeKeymap;
    }
}
