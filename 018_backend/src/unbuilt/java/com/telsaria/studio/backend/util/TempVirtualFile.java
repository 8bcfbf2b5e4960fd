/*
 * In-memory IntelliJ VirtualFile that holds a name, a byte array and an extension instead of a
 * file on disk. Its file type is looked up from the extension, and reads are served from the held
 * bytes. Writes go through getOutputStream, whose buffer hands its bytes to setBinaryContent on
 * close, and the editable flag decides whether that replacement is accepted. The file has no path,
 * no parent and no children, and always reports itself valid.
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
import java.util.Date;

import lombok.SneakyThrows;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TempVirtualFile extends VirtualFile {
    private String name;
    private VirtualFileSystem fileSystem;
    /**
     * Held by reference: contentsToByteArray returns this array itself and setBinaryContent stores
     * the given array without copying.
     */
    private byte[] content;
    private String extension;

    private boolean editable;

    /**
     * Name, content and extension are captured once; later changes to the source file are not
     * seen. A source file without an extension gets "cuba".
     */
    public TempVirtualFile(VirtualFile virtualFile, boolean editable) throws IOException {
        // contentsToByteArray can throw IOException, which this constructor passes on to the
        // caller.
        this(virtualFile.getName(), virtualFile.contentsToByteArray(),
                virtualFile.getExtension() == null ? "cuba" : virtualFile.getExtension(), editable);
    }

    public TempVirtualFile(String name, @NotNull String content, String extension, boolean editable) {
        // String content is encoded as UTF-8 unless the charset overload is used.
        this(name, content, StandardCharsets.UTF_8, extension, editable);
    }

    public TempVirtualFile(String name, @NotNull String content, @NotNull Charset charset, String extension,
                           boolean editable) {
        this(name, content.getBytes(charset), extension, editable );
    }

    public TempVirtualFile(String name, byte[] content, String extension, boolean editable) {
        this.name = name;
        // Each instance gets its own TempFileSystem.
        this.fileSystem = new TempFileSystem();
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
        return "";
    }

    @NotNull
    @Override
    public FileType getFileType() {
        // The type comes only from the stored extension, not from the name or content.
        return FileTypeRegistry.getInstance().getFileTypeByExtension(extension);
    }

    @Override
    public long getModificationStamp() {
        // Returns the current time on each call, so the stamp keeps changing even when the content
        // has not.
        return new Date().getTime();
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
        return new VirtualFile[0];
    }

    @Override
    public InputStream getInputStream() {
        // Reads from the held bytes, skipping a leading byte order mark if present.
        return VfsUtilCore.byteStreamSkippingBOM(contentsToByteArray(), this);
    }

    @SneakyThrows
    @NotNull
    @Override
    public OutputStream getOutputStream(Object requestor, long modificationStamp, long timeStamp) {
        // A fresh buffer; on close its bytes replace the content through setBinaryContent, which
        // rejects them for a file that is not editable.
        OutputStream os = new ByteArrayOutputStream() {
            @Override
            public void close() {
                setBinaryContent(toByteArray(), modificationStamp, timeStamp);
            }
        };
        return os;
    }

    @NotNull
    @Override
    public byte[] contentsToByteArray() {
        return content;
    }

    @SneakyThrows
    @Override
    public void setBinaryContent(@NotNull byte[] content, long newModificationStamp, long newTimeStamp) {
        if (!editable) {
            throw new IOException(this.name + " is not editable");
        }

        this.content = content;
    }

    @Override
    public long getLength() {
        return contentsToByteArray().length;
    }

    @Override
    public void refresh(boolean asynchronous, boolean recursive, @Nullable Runnable postRunnable) {
        if (postRunnable != null) {
            postRunnable.run();
        }
    }
}
