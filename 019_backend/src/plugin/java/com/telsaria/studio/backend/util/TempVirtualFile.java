/*
 * Holds a named file entirely in memory as a byte array and exposes it through IntelliJ's
 * VirtualFile API, so text or another file's content can be handled like a file on disk. Every
 * constructor funnels into the byte-array one, which fixes the name, extension and writability.
 * Reads return the stored array, and writes replace it only while the file is editable. The file
 * has no parent or children, and each instance gets its own new TempVirtualFileSystem.
 */
package com.telsaria.studio.backend.util;

import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.fileTypes.FileTypeRegistry;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileSystem;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TempVirtualFile extends VirtualFile {

    public static final String DEFAULT_EXTENSION = "cuba";

    private String name;

    private VirtualFileSystem fileSystem;

    private byte[] content;

    private String extension;

    private boolean editable;

    /**
     * Reads the source's content once, here, and any IOException from that read propagates; a
     * source without an extension gets "cuba", the same value as DEFAULT_EXTENSION.
     */
    public TempVirtualFile(@NotNull VirtualFile fromCopy, boolean editable) throws IOException {
        this(fromCopy.getName(), fromCopy.contentsToByteArray(),
                fromCopy.getExtension() == null ? "cuba" : fromCopy.getExtension(), editable);
    }

    public TempVirtualFile(@NotNull String name, @NotNull String content, @NotNull String extension, boolean editable) {
        this(name, content, StandardCharsets.UTF_8, extension, editable);
    }

    public TempVirtualFile(@NotNull String name, @NotNull String content, @NotNull Charset charset, @NotNull String extension, boolean editable) {
        this(name, content.getBytes(charset), extension, editable);
    }

    public TempVirtualFile(@NotNull String name, @NotNull byte[] bytes, @NotNull String extension, boolean editable) {
        // Appends the extension unless the name already ends with it: "screen" with extension
        // "xml" becomes "screen.xml", while "screen.xml" stays as is.
        this.name = name.endsWith("." + extension) ? name : name + "." + extension;
        this.fileSystem = new TempVirtualFileSystem();
        // The caller's array is kept without copying, so it is shared with this file until a write
        // replaces it.
        this.content = bytes;
        this.extension = extension;
        this.editable = editable;
    }

    @NotNull
    @Override
    public String getName() {
        return name;
    }

    @NotNull
    @Override
    public VirtualFileSystem getFileSystem() {
        return fileSystem;
    }

    @NotNull
    @Override
    public String getPath() {
        VirtualFile parent = getParent();
        // getParent is always null here, so a file named "screen.xml" gets the path "/screen.xml".
        return (parent == null ? "" : parent.getPath()) + "/" + getName();
    }

    @NotNull
    @Override
    public FileType getFileType() {
        // Looks the type up by a made-up name, "file." plus the extension, so only the extension
        // decides the type.
        FileType type = FileTypeRegistry.getInstance().getFileTypeByFileName("file." + extension);

        return type;
    }

    @Override
    public long getModificationStamp() {
        // Follows the clock on every call, even when the content has not changed.
        return System.currentTimeMillis();
    }

    @Override
    public long getTimeStamp() {
        return 0;
    }

    @Override
    public boolean isWritable() {
        return editable;
    }

    public void setWritable(boolean editable) {
        this.editable = editable;
    }

    @Override
    public boolean isDirectory() {
        return false;
    }

    @Override
    public boolean isValid() {
        return true;
    }

    @Override
    public VirtualFile getParent() {
        return null;
    }

    @Override
    public VirtualFile[] getChildren() {
        return EMPTY_ARRAY;
    }

    @NotNull
    @Override
    public OutputStream getOutputStream(Object requestor, long newModificationStamp, long newTimeStamp) throws IOException {
        // On close the written bytes replace the content through setBinaryContent, which rejects
        // them for a file that is not editable.
        OutputStream outputStream = new ByteArrayOutputStream() {
            @Override
            public void close() throws IOException {
                setBinaryContent(toByteArray(), newModificationStamp, newTimeStamp);
            }
        };
        return outputStream;
    }

    @Override
    public InputStream getInputStream() throws IOException {
        return VfsUtilCore.byteStreamSkippingBOM(contentsToByteArray(), this);
    }

    @NotNull
    @Override
    public byte[] contentsToByteArray() throws IOException {
        // Returns the stored array itself, so a caller that modifies it changes this file's
        // content.
        return content;
    }

    @Override
    public void setBinaryContent(@NotNull byte[] content, long newModificationStamp, long newTimeStamp) throws IOException {
        if (!editable) {
            throw new IOException(getName() + " is not editable");
        }

        // The new stamps are ignored, since the stamp getters do not read stored values.
        this.content = content;
    }

    @Override
    public long getLength() {
        // The catch covers an override of contentsToByteArray that throws; a failing read then
        // reports length zero.
        try {
            return contentsToByteArray().length;
        } catch (IOException ignored) {
            return 0;
        }
    }

    @Override
    public void refresh(boolean asynchronous, boolean recursive, @Nullable Runnable postRunnable) {
        // Content lives only in memory, so there is nothing to reload; the callback runs at once
        // on the calling thread.
        if (postRunnable != null) {
            postRunnable.run();
        }
    }
}
