/*
 * Contract for anything that supplies a list of base project groups.
 */
package com.telsaria.studio.backend.plugin.ep;

import com.telsaria.studio.common.model.project.ProjectGroup;

import java.util.List;

public interface BaseProjectsGroupExtension {
    List<ProjectGroup> getBaseProjectsGroups();
}
