/*
 * Wraps an in-memory byte array as a parentless IntelliJ virtual file. Every constructor funnels
 * into the byte-array one. That constructor fixes the name's extension and builds a private temp
 * file system that serves this file's bytes directly. Reads return the held array. Writes, whether
 * by setBinaryContent or a closed output stream, replace the whole array, but only while the file
 * is editable; setWritable can flip that later.
 */
package com.telsaria.studio.backend.util;

import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.fileTypes.FileTypeRegistry;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileSystem;
import com.intellij.openapi.vfs.ex.temp.TempFileSystem;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TempVirtualFile extends VirtualFile {
    
    /**
     * A copied file whose source has no extension gets this one, so a source named "notes" becomes
     * "notes.cuba".
     */
    public static final String DEFAULT_EXTENSION = "cuba";
    
    private String name;
    private VirtualFileSystem fileSystem;
    private byte[] content;
    private String extension;
    private boolean editable;

    public TempVirtualFile(@NotNull VirtualFile file, boolean editable) throws IOException {
        // Any IOException from reading the source's bytes propagates to the caller.
        this(file.getName(), file.contentsToByteArray(), file.getExtension() == null ? DEFAULT_EXTENSION : file.getExtension(), editable);
    }

    public TempVirtualFile(@NotNull String name, @NotNull String content, @NotNull String extension, boolean editable) {
        this(name, content, StandardCharsets.UTF_8, extension, editable);
    }

    public TempVirtualFile(@NotNull String name, @NotNull String content, @NotNull Charset charset, @NotNull String extension,
                           boolean editable) {
        this(name, content.getBytes(charset), extension, editable);
    }

    public TempVirtualFile(@NotNull String name, @NotNull byte[] content, @NotNull String extension, boolean editable) {
        // The extension is appended only when missing: ("layout", "xml") gives "layout.xml", while
        // ("layout.xml", "xml") stays as is. The check is case-sensitive, so "layout.XML" with
        // "xml" becomes "layout.XML.xml".
        this.name = name.endsWith("." + extension) ? name : name + "." + extension;
        // Each instance gets its own file system. Its contentsToByteArray asks a TempVirtualFile
        // directly for its bytes and leaves other files to the inherited behaviour.
        this.fileSystem = new TempFileSystem() {
            @Override
            @NotNull
            public byte[] contentsToByteArray(@NotNull VirtualFile file) throws IOException {
                return file instanceof TempVirtualFile ? file.contentsToByteArray() : super.contentsToByteArray(file);
            }
        };
        // The array is kept as given, not copied, and contentsToByteArray hands the same array
        // back.
        this.content = content;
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
        // Since getParent is always null, the path is "/" plus the name, e.g. "/layout.xml".
        return (parent == null ? "" : parent.getPath()) + "/" + getName();
    }

    @NotNull
    @Override
    public FileType getFileType() {
        return FileTypeRegistry.getInstance().getFileTypeByExtension(extension);
    }

    @Override
    public boolean isWritable() {
        return editable;
    }

    public void setWritable(boolean writable) {
        this.editable = writable;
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
        return VirtualFile.EMPTY_ARRAY ;
    }

    @NotNull
    @Override
    public OutputStream getOutputStream(Object requestor, long newModificationStamp, long newTimeStamp) throws IOException {
        // On close the written bytes replace the content through setBinaryContent, which rejects
        // them for a file that is not editable.
        OutputStream out = new ByteArrayOutputStream() {
            @Override
            public void close() throws IOException {
                setBinaryContent(toByteArray(), newModificationStamp, newTimeStamp);
            }
        };
        return out;
    }

    @NotNull
    @Override
    public byte[] contentsToByteArray() throws IOException {
        return content;
    }

    @Override
    public long getTimeStamp() {
        return 0;
    }

    @Override
    public void setBinaryContent(@NotNull byte[] newContent, long newModificationStamp, long newTimeStamp) throws IOException {
        // The check comes before the assignment, so a read-only file keeps its previous bytes when
        // a write is refused.
        if (!editable)
            throw new IOException(getName() + " is not editable");
        this.content = newContent;
    }

    @Override
    public long getModificationStamp() {
        // A fresh clock value on each call makes every query look like a new modification.
        return System.currentTimeMillis();
    }

    @Override
    public InputStream getInputStream() throws IOException {
        // A leading byte order mark is skipped in this stream, but it stays in contentsToByteArray
        // and getLength.
        return VfsUtilCore.byteStreamSkippingBOM(contentsToByteArray(), this);
    }

    @Override
    public long getLength() {
        try {
            return contentsToByteArray().length;
        } catch (IOException e) {
            return 0;
        }
    }

    @Override
    public void refresh(boolean asynchronous, boolean recursive, @Nullable Runnable postRunnable) {
        // There is nothing on disk to reload, so the callback runs at once on the calling thread,
        // even when asynchronous is requested.
        if (postRunnable != null) postRunnable.run();
    }
}
