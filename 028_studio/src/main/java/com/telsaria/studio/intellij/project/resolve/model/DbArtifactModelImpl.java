/*
 * Wraps a list of artifact items; copyFrom builds a new instance whose list holds fresh items made
 * by the item class's own copyFrom.
 */
package com.telsaria.studio.intellij.project.resolve.model;

import java.util.List;
import java.util.stream.Collectors;

public class DbArtifactModelImpl implements DbArtifactModel {
     private List<DbArtifactItemModel> artifacts;

    public DbArtifactModelImpl(List<DbArtifactItemModel> artifacts) {
        this.artifacts = artifacts;
    }

    private DbArtifactModelImpl() {
    }

    public static DbArtifactModelImpl copyFrom(DbArtifactModel src) {
        DbArtifactModelImpl target = new DbArtifactModelImpl();
        // Each element is rebuilt through DbArtifactItemModelImpl.copyFrom, so the result holds
        // only that implementation whatever the source mixed, and the new list is separate from
        // the source list.
        target.artifacts = src.getArtifacts().stream()
                .map(DbArtifactItemModelImpl::copyFrom)
                .collect(Collectors.toList());
        return target;
    }

    @Override
    public List<DbArtifactItemModel> getArtifacts() {
        return artifacts;
    }
}
