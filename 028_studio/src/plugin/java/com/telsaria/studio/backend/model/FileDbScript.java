/*
 * Snapshots a script file from the IDE virtual file system. The constructor reads the file's name,
 * modification time and text once and keeps them in final fields, so later edits to the file are
 * not reflected. Files above a size cap get an empty source. Scripts sort by file name only.
 */
package com.telsaria.studio.backend.model;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.util.intellij.CubaVfsUtil;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;

import org.jetbrains.annotations.NotNull;

public class FileDbScript implements Comparable<FileDbScript> {
    public static final String NAME = "name";
    public static final String SOURCE = "source";
    public static final String LAST_TIME_MODIFIED = "lastTimeModified";
    public static final String RELATIVE_PATH = "relativePath";
    public static final String SOURCE_PATH = "sourcePath";

    /**
     * 2097152 bytes is 2 × 1024 × 1024, the largest file whose text is loaded.
     */
    public static final long MAX_UPDATE_SCRIPT_SIZE = 2097152; // 2mb

    private final String name;
    private final String source;
    private final Date lastTimeModified;
    private final String relativePath;

    private final VirtualFile virtualFile;

    public FileDbScript(VirtualFile vFile, String relativePath) {
        this.virtualFile = vFile;
        this.relativePath = relativePath;
        this.name = vFile.getName();
        // The time is taken from the java.io.File that the virtual file maps to.
        this.lastTimeModified = new Date(VfsUtilCore.virtualToIoFile(vFile).lastModified());
        // A file longer than MAX_UPDATE_SCRIPT_SIZE is never read, so its source is the empty
        // string, the same as for an empty file.
        this.source = vFile.getLength() > MAX_UPDATE_SCRIPT_SIZE ? "" : CubaVfsUtil.readString(vFile);
    }

    public String getName() {
        return name;
    }

    public String getSource() {
        return source;
    }

    public Date getLastTimeModified() {
        return lastTimeModified;
    }

    public LocalDateTime getLastTimeModifiedLocalDate() {
        return LocalDateTime.ofInstant(getLastTimeModified().toInstant(), ZoneId.systemDefault());
    }

    public VirtualFile getVirtualFile() {
        return virtualFile;
    }

    @Override
    public String toString() {
        // For example, relativePath "db/update" and name "01.sql" print as "db/update/01.sql". A
        // null or empty relativePath prints only the name.
        if (!Strings.isNullOrEmpty(relativePath)) {
            return relativePath + "/" + name;
        } else {
            return name;
        }
    }

    @Override
    public int compareTo(@NotNull FileDbScript o) {
        // Only names are compared, so scripts with the same file name in different folders compare
        // as 0.
        return getName().compareTo(o.getName());
    }
}
