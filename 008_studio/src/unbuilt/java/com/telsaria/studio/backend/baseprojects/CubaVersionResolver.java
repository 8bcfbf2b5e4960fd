/*
 * Picks versions from a list of project groups by comparing them, through BaseProjectUtils, with a
 * list of known version strings fetched lazily via a task executor. Each lookup scans the groups
 * in list order and returns the first match, or null.
 */
package com.telsaria.studio.backend.baseprojects;

import java.util.List;

import javax.annotation.Nullable;

import com.telsaria.studio.backend.TaskExecutor;
import com.telsaria.studio.common.Settings;
import com.telsaria.studio.common.model.module.ProjectGroup;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CubaVersionResolver {

    Logger log = LoggerFactory.getLogger(CubaVersionResolver.class);

    /**
     * Null until something assigns it; volatile makes an assignment from another thread visible to
     * readers here.
     */
    volatile List<String> knownVersions;

    private TaskExecutor loader;
    final Settings settings;

    public CubaVersionResolver(TaskExecutor loader, Settings settings) {
        this.loader = loader;
		this.settings = settings;
	}

    /**
     * Returns the version of the first group that BaseProjectUtils does not treat as a base
     * project version, that shares the requested version's family, and that appears among the
     * known versions.
     */
    @Nullable
    public String findVersion(List<ProjectGroup> baseProjectGroups, String version) {
        for (ProjectGroup projectGroup : baseProjectGroups) {
            if (!BaseProjectUtils.isBaseProjectVersion(projectGroup.getVersion()) && BaseProjectUtils.versionFamily(projectGroup).equals(BaseProjectUtils.versionFamily(version)) && isKnownVersion(projectGroup))
                return projectGroup.getVersion();
        }
        return null;
    }

    /**
     * Considers only groups whose group matches groupId, and returns the version family of the
     * first one whose family also appears among the known versions.
     */
    @Nullable
    public String findVersionByGroup(List<ProjectGroup> baseProjectGroups, String groupId) {
        for (ProjectGroup projectGroup : baseProjectGroups) {
            if (!BaseProjectUtils.groupOf(projectGroup).equals(BaseProjectUtils.groupOf(groupId)))
                continue;

            if(hasMatchingGroup(projectGroup)) {
                return BaseProjectUtils.versionFamily(projectGroup);
            }
        }
        return null;
    }

    /**
     * Only the first group is checked, so the list must not be empty. Its version is returned when
     * any known version has the same group.
     */
    @Nullable
    public String findCurrentVersion(List<ProjectGroup> baseProjectGroups) {
        if(isMatchingArtifact(baseProjectGroups.get(0))) {
            return baseProjectGroups.get(0).getVersion();
        }
        return null;
    }

    private boolean isKnownVersion(ProjectGroup projectGroup) {
        return getKnownVersions().contains(projectGroup.getVersion());
    }

    private boolean hasMatchingGroup(ProjectGroup projectGroup) {
        for(String version : getKnownVersions()) {
            if(BaseProjectUtils.versionFamily(version).equals(BaseProjectUtils.versionFamily(projectGroup))) {
                return true;
            }
        }
        return false;
    }

    private boolean isMatchingArtifact(ProjectGroup projectGroup) {
        for(String version : getKnownVersions()) {
            if(BaseProjectUtils.groupOf(version).equals(BaseProjectUtils.groupOf(projectGroup))) {
                return true;
            }
        }
        return false;
    }

    /**
     * While no versions are held, schedules a KnownVersionsTask for this resolver on the executor
     * and returns the field's current value.
     */
    private List<String> getKnownVersions() {
        if (knownVersions == null) {
            KnownVersionsTask task = new KnownVersionsTask(this);
            loader.execute(task);
        }
        return knownVersions;
    }
}
