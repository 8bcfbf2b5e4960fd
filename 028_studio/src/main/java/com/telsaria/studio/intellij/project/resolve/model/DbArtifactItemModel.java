/*
 * Serializable view of one resolved artifact: its group id and its file.
 */
package com.telsaria.studio.intellij.project.resolve.model;

import java.io.File;
import java.io.Serializable;

public interface DbArtifactItemModel extends Serializable {
    String getGroupId();

    File getFile();
}
