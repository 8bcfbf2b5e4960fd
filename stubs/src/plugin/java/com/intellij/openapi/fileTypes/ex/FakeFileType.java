// Stand-in for IntelliJ's com.intellij.openapi.fileTypes.ex.FakeFileType (not in kotlin-compiler): the
// file type of virtual files that are no files on disk (an editor's own file); the subclasses tell
// which files are theirs, and their name, description and icon.
package com.intellij.openapi.fileTypes.ex;

import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.vfs.VirtualFile;

import org.jetbrains.annotations.NotNull;

public abstract class FakeFileType implements FileType {
    public abstract boolean isMyFileType(@NotNull VirtualFile file);

    @NotNull
    public String getDefaultExtension() {
        return "";
    }

    @Override
    public boolean isBinary() {
        return true;
    }

    public boolean isReadOnly() {
        return true;
    }

    @Override
    public String getCharset(@NotNull VirtualFile file, @NotNull byte[] content) {
        return null;
    }
}
