/*
 * Registers a temporary file system under the welcome screen's protocol, so that any path looked
 * up in it resolves to the single welcome screen file.
 */
package com.telsaria.studio.intellij.welcome;

import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.ex.temp.TempFileSystem;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class WelcomeScreenFs extends TempFileSystem {

    public static final String PROTOCOL = "cuba";

    @NotNull
    @Override
    public String getProtocol() {
        return PROTOCOL;
    }

    @Nullable
    @Override
    public VirtualFile findFileByPath(@NotNull String path) {
        // The path is ignored, so every lookup in this file system returns the same instance.
        return WelcomeScreenFile.getInstance();
    }
}
