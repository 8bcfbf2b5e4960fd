/*
 * Presents an in-memory string as a non-directory file that takes its path, name, parent and file
 * system from an existing VirtualFile. Each read (input stream, byte array, length) encodes the
 * stored content string again, so all three agree while the content is unchanged. Whether the file
 * is writable is a flag set through setWritable. The modification stamp and time stamp both come
 * from one field set to zero at construction.
 */
package com.telsaria.studio.intellij.action.common;

import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileSystem;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.jetbrains.annotations.NotNull;

@Deprecated
public class NotEditableVirtualFile extends VirtualFile {
    protected final String myName;
    protected final String myPath;
    private final VirtualFile myParent;
    /**
     * May be null, in which case getPresentableName falls back to myName.
     */
    protected String presentableName;
    /**
     * Set to 0 by the constructor and not changed by this class; getModificationStamp and
     * getTimeStamp both return it.
     */
    protected int myModificationStamp;

    private final VirtualFileSystem myFileSystem;

    private String content;

    /**
     * Starts false, so the file reports itself read-only until setWritable(true) is called.
     */
    private boolean writable = false;

    /**
     * Copies the identity of request (file system, path, name, parent) but not its bytes; the
     * given content string becomes the body, and request must be non-null.
     */
    public NotEditableVirtualFile(VirtualFile request, String content, String presentableName) {
        myFileSystem = request.getFileSystem();
        myModificationStamp = 0;
        myPath = request.getPath();
        this.content = content;
        this.presentableName = presentableName;
        myName = request.getName();
        myParent = request.getParent();
    }

    @NotNull
    public VirtualFileSystem getFileSystem() {
        return myFileSystem;
    }

    @NotNull
    public String getPath() {
        return myPath;
    }

    @NotNull
    public String getName() {
        return myName;
    }

    public String getPresentableName() {
        return presentableName != null ? presentableName : myName;
    }

    @Override
    public boolean isWritable() {
        return writable;
    }

    public void setWritable(boolean writable) {
        this.writable = writable;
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
        return myParent;
    }

    @Override
    public VirtualFile[] getChildren() {
        return null;
    }

    @Override
    public InputStream getInputStream() throws IOException {
        // Removes a leading byte order mark from the encoded content when one is present.
        return VfsUtilCore.byteStreamSkippingBOM(contentsToByteArray(), this);
    }

    @Override
    @NotNull
    public OutputStream getOutputStream(Object requestor, long newModificationStamp, long newTimeStamp) throws IOException {
        OutputStream outputStream = new ByteArrayOutputStream();
        outputStream.write(content.getBytes());
        return outputStream;
    }

    @NotNull
    @Override
    public byte[] contentsToByteArray() {
        // Encodes with the platform default charset on every call, so each caller gets a new
        // array.
        return content.getBytes();
    }

    @Override
    public long getModificationStamp() {
        return myModificationStamp;
    }

    @Override
    public long getTimeStamp() {
        return myModificationStamp;
    }

    @Override
    public long getLength() {
        // Counts bytes, not characters: under a UTF-8 default, the one-character string "é" gives
        // a length of 2.
        return contentsToByteArray().length;
    }

    @Override
    public void refresh(boolean asynchronous, boolean recursive, Runnable postRunnable) {
        // The content lives in memory, so there is nothing to reload; the callback runs at once on
        // the caller's thread, even when asynchronous is true.
        if (postRunnable != null) postRunnable.run();
    }
}
