// Stand-in for IntelliJ's com.intellij.openapi.fileTypes.FileTypeManager (not in kotlin-compiler): the file type of a file name, as the core's file type registry knows it.
package com.intellij.openapi.fileTypes;

import org.jetbrains.annotations.NotNull;

public class FileTypeManager {
    private static final FileTypeManager INSTANCE = new FileTypeManager();

    @NotNull
    public static FileTypeManager getInstance() {
        return INSTANCE;
    }

    @NotNull
    public FileType getFileTypeByFileName(@NotNull String fileName) {
        return FileTypeRegistry.getInstance().getFileTypeByFileName(fileName);
    }
}
