/*
 * Holds a group id and a file for one artifact item, built directly or copied from any other
 * implementation of the same interface.
 */
package com.telsaria.studio.intellij.project.resolve.model;

import java.io.File;

public class DbArtifactItemModelImpl implements DbArtifactItemModel {
    private String groupId;
    private File file;

    public DbArtifactItemModelImpl(String groupId, File file) {
        this.groupId = groupId;
        this.file = file;
    }

    private DbArtifactItemModelImpl() {
    }

    public static DbArtifactItemModelImpl copyFrom(DbArtifactItemModel item) {
        // The copy takes the references the source's getters return, so the copy and the source
        // share one File instance.
        DbArtifactItemModelImpl copy = new DbArtifactItemModelImpl();
        copy.groupId = item.getGroupId();
        copy.file = item.getFile();
        return copy;
    }

    @Override
    public String getGroupId() {
        return groupId;
    }

    @Override
    public File getFile() {
        return file;
    }
}
