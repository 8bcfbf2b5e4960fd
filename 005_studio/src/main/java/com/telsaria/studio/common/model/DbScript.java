/*
 * Describes one database script: its name, source text, last-modified time, path relative to a
 * scripts root, and filesystem location. Name, source and modification time can be changed after
 * construction; the relative and source paths are fixed by the constructor.
 */
package com.telsaria.studio.common.model;

import com.google.common.base.Strings;

import java.nio.file.Path;
import java.util.Date;

public class DbScript {

    /**
     * Each constant spells the name of the matching field.
     */
    public static final String NAME = "name";
    public static final String SOURCE = "source";
    public static final String LAST_TIME_MODIFIED = "lastTimeModified";
    public static final String RELATIVE_PATH = "relativePath";
    public static final String SOURCE_PATH = "sourcePath";

    private String name;
    private String source;
    private Date lastTimeModified;
    private String relativePath;
    private Path sourcePath;

    public DbScript(String name, String source, Date lastTimeModified, String relativePath, Path sourcePath) {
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
        // Joins the relative path and name with a slash: "init/create" and "01.sql" give
        // "init/create/01.sql"; a null or empty relative path leaves just the name.
        if (!Strings.isNullOrEmpty(relativePath)) {
            return relativePath + "/" + name;
        }
        return name;
    }
}
