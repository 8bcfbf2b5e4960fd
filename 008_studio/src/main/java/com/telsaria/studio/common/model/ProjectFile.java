/*
 * Describes a project file by name, source string, modification time, a relative path and a
 * filesystem source path. The string constants match the field names. Name, source and time can be
 * changed after construction, while relativePath and sourcePath are fixed by the constructor.
 */
package com.telsaria.studio.common.model;

import com.google.common.base.Strings;

import java.nio.file.Path;
import java.util.Date;

public class ProjectFile {

    public static final String NAME = "name";
    public static final String SOURCE = "source";
    public static final String LAST_TIME_MODIFIED = "lastTimeModified";
    public static final String RELATIVE_PATH = "relativePath";
    public static final String SOURCE_PATH = "sourcePath";

    private String name;
    private String source;
    /**
     * A mutable Date held by reference; neither the constructor nor the getter copies it.
     */
    private Date lastTimeModified;
    private String relativePath;
    private Path sourcePath;

    /**
     * No argument is checked, so any of them may be null.
     */
    public ProjectFile(String name, String source, Date lastTimeModified, String relativePath, Path sourcePath) {
        this.name = name;
        this.source = source;
        this.lastTimeModified = lastTimeModified;
        this.relativePath = relativePath;
        this.sourcePath = sourcePath;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public Date getLastTimeModified() {
        return lastTimeModified;
    }

    public void setLastTimeModified(Date lastTimeModified) {
        this.lastTimeModified = lastTimeModified;
    }

    public String getRelativePath() {
        return relativePath;
    }

    public Path getSourcePath() {
        return sourcePath;
    }

    @Override
    public String toString() {
        // A null or empty relativePath shows just the name; relativePath "a/b" with name "c.txt"
        // gives "a/b/c.txt".
        if (!Strings.isNullOrEmpty(relativePath)) {
            return relativePath + "/" + name;
        }
        return name;
    }
}
