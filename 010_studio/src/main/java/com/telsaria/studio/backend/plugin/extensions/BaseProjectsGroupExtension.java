/*
 * Supplies the project groups a plugin contributes, as a list of ProjectGroup objects.
 */
package com.telsaria.studio.backend.plugin.extensions;

import com.telsaria.studio.common.model.project.ProjectGroup;

import java.util.List;

public interface BaseProjectsGroupExtension {

    List<ProjectGroup> getBaseProjectsGroups();
}
