/*
 * Contract for extensions that supply a list of base project groups.
 */
package com.telsaria.studio.backend.plugin.ep;

import com.telsaria.studio.common.model.base.BaseProjectsGroup;

import java.util.List;

public interface BaseProjectsGroupExtension {
    List<BaseProjectsGroup> getBaseProjectsGroups();
}
