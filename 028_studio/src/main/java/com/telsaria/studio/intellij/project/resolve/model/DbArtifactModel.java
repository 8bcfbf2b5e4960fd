/*
 * A serializable view of a list of artifact items.
 */
package com.telsaria.studio.intellij.project.resolve.model;

import java.io.Serializable;
import java.util.List;

public interface DbArtifactModel extends Serializable {
    List<DbArtifactItemModel> getArtifacts();
}
