/*
 * Declares a temporary-style virtual file system whose protocol, cuba, is the name
 * WelcomeScreenFile uses to look up its file system.
 */
package com.telsaria.studio.intellij.welcome;

import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.ex.temp.TempFileSystem;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class WelcomeScreenFs extends TempFileSystem {
    public static final String PROTOCOL = "cuba";

    @Override
    public @NotNull String getProtocol() {
        return PROTOCOL;
    }

    @Override
    public @Nullable VirtualFile findFileByPath(@NotNull String path) {
        // Every path lookup returns null, so no file can be found from a path string here.
        return null;
    }
}
