package com.telsaria.studio.backend.util;

import com.intellij.openapi.vfs.DeprecatedVirtualFileSystem;
import com.intellij.openapi.vfs.VirtualFile;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The file system of one in-memory TempVirtualFile. Its file lives only in memory and has no path
 * on disk, so nothing is found by path and there is nothing to refresh.
 */
public class TempVirtualFileSystem extends DeprecatedVirtualFileSystem {
    @NonNls
    public static final String PROTOCOL = "temp";

    @NotNull
    @Override
    public String getProtocol() {
        return PROTOCOL;
    }

    @Nullable
    @Override
    public VirtualFile findFileByPath(@NotNull String path) {
        return null;
    }

    @Override
    public void refresh(boolean asynchronous) {
    }

    @Nullable
    @Override
    public VirtualFile refreshAndFindFileByPath(@NotNull String path) {
        return findFileByPath(path);
    }
}
