/*
 * The serializable group, name and version coordinates of one dependency.
 */
package com.telsaria.studio.intellij.project.resolve.model;

import java.io.Serializable;

public interface DependencyModel extends Serializable {
    String getGroup();
    String getName();
    String getVersion();
}
