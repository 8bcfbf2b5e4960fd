// Stand-in for IntelliJ's com.intellij.openapi.vfs.ex.temp.TempFileSystem (IDE platform, not in
// kotlin-compiler): a file system of files kept in memory. The callers' subclasses name their protocol
// and files (findFileByPath) and read the files' own contents; it holds no files of its own, sends no
// events and does not change files.
package com.intellij.openapi.vfs.ex.temp;

import com.intellij.openapi.vfs.DeprecatedVirtualFileSystem;
import com.intellij.openapi.vfs.VirtualFile;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.IOException;

public class TempFileSystem extends DeprecatedVirtualFileSystem {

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

    /** The file's contents, as the in-memory file holds them. */
    @NotNull
    public byte[] contentsToByteArray(@NotNull VirtualFile file) throws IOException {
        return file.contentsToByteArray();
    }

    @Override
    public boolean isReadOnly() {
        return true;
    }

    @Override
    protected void deleteFile(Object requestor, @NotNull VirtualFile file) throws IOException {
        throw new IOException("The temp file system does not change files: " + file);
    }

    @Override
    protected void moveFile(Object requestor, @NotNull VirtualFile file, @NotNull VirtualFile newParent) throws IOException {
        throw new IOException("The temp file system does not change files: " + file);
    }

    @Override
    protected void renameFile(Object requestor, @NotNull VirtualFile file, @NotNull String newName) throws IOException {
        throw new IOException("The temp file system does not change files: " + file);
    }

    @NotNull
    @Override
    public VirtualFile createChildFile(Object requestor, @NotNull VirtualFile parent, @NotNull String name) throws IOException {
        throw new IOException("The temp file system does not change files: " + parent);
    }

    @NotNull
    @Override
    public VirtualFile createChildDirectory(Object requestor, @NotNull VirtualFile parent, @NotNull String name) throws IOException {
        throw new IOException("The temp file system does not change files: " + parent);
    }

    @NotNull
    @Override
    public VirtualFile copyFile(Object requestor, @NotNull VirtualFile file, @NotNull VirtualFile newParent, @NotNull String copyName)
            throws IOException {
        throw new IOException("The temp file system does not change files: " + file);
    }
}
