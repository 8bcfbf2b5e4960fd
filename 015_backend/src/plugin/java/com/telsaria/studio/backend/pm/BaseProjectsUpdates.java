/*
 * Works out which newer platform releases a project could move to by checking candidate base
 * project groups against a list of published platform versions. Each getLatest method scans the
 * given groups in list order and returns the first group that shares the current version's prefix
 * and is published, so the order the caller passes in decides which match wins. The published list
 * comes from ExternalConfigManager, is fetched once per instance, and is then cached and shared by
 * all three lookups.
 */
package com.telsaria.studio.backend.pm;

import com.telsaria.studio.backend.ExternalConfigManager;
import com.telsaria.studio.common.model.base.BaseProjectsGroup;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.annotation.Nullable;

import static com.telsaria.studio.backend.util.PlatformVersion.getMajor;
import static com.telsaria.studio.backend.util.PlatformVersion.getMajorMinorNN;
import static com.telsaria.studio.backend.util.PlatformVersion.isSnapshot;

public class BaseProjectsUpdates {

    private Logger log = Logger.getInstance(BaseProjectsUpdates.class);
    /**
     * Filled lazily by getPublishedVersions and not reset anywhere in this class; it is volatile
     * so that a list assigned by one thread is visible to other threads.
     */
    private volatile List<String> publishedVersions;
    private final Project project;
    private final ExternalConfigManager externalConfig;

    public BaseProjectsUpdates(Project project) {
        this.project = project;
        this.externalConfig = ExternalConfigManager.getInstance();
    }

    /**
     * Returns the per-project component registered for this class, looked up through the project's
     * component container.
     */
    public static BaseProjectsUpdates getInstance(Project project) {
        return project.getComponent(BaseProjectsUpdates.class);
    }

    @Nullable
    public String getLatestBugFixRelease(List<BaseProjectsGroup> baseProjectsGroupList, String currentBaseProjectVersion) {
        for (BaseProjectsGroup baseProjectsGroup : baseProjectsGroupList) {
            // Snapshots are skipped even when they are published. A group qualifies only if it has
            // the same getMajorMinorNN as the current version and its exact version appears in the
            // published list. The method returns null when no group qualifies, which is always the
            // case when the published list is empty.
            if (!isSnapshot(baseProjectsGroup.getVersion())
                    && getMajorMinorNN(baseProjectsGroup).equals(getMajorMinorNN(currentBaseProjectVersion))
                    && isPublished(baseProjectsGroup)) {
                return baseProjectsGroup.getVersion();
            }
        }

        return null;
    }

    @Nullable
    public String getLatestMinorRelease(List<BaseProjectsGroup> baseProjectsGroupList, String currentBaseProjectVersion) {
        for (BaseProjectsGroup baseProjectsGroup : baseProjectsGroupList) {
            // Unlike the bugfix check, this does not exclude snapshots, and it checks publication
            // by getMajorMinorNN rather than by exact version. Any published version in the same
            // line therefore qualifies the group, and the result is that prefix rather than a full
            // version.
            if (getMajor(baseProjectsGroup).equals(getMajor(currentBaseProjectVersion))
                    && isPublishedMinor(baseProjectsGroup)) {
                return getMajorMinorNN(baseProjectsGroup);
            }
        }

        return null;
    }

    @Nullable
    public String getLatestMajorRelease(List<BaseProjectsGroup> baseProjectsGroupList) {
        // Only the first group is checked, so the list must not be empty; calling get(0) on an
        // empty list throws IndexOutOfBoundsException.
        if (isPublishedMajor(baseProjectsGroupList.get(0))) {
            return getMajor(baseProjectsGroupList.get(0));
        }

        return null;
    }

    private boolean isPublished(BaseProjectsGroup baseProjectsGroup) {
        return getPublishedVersions().contains(baseProjectsGroup.getVersion());
    }

    private boolean isPublishedMinor(BaseProjectsGroup baseProjectsGroup) {
        for (String publishedVersion : getPublishedVersions()) {
            if (getMajorMinorNN(publishedVersion).equals(getMajorMinorNN(baseProjectsGroup))) {
                return true;
            }
        }

        return false;
    }

    private boolean isPublishedMajor(BaseProjectsGroup baseProjectsGroup) {
        for (String publishedVersion : getPublishedVersions()) {
            if (getMajor(publishedVersion).equals(getMajor(baseProjectsGroup))) {
                return true;
            }
        }

        return false;
    }

    private List<String> getPublishedVersions() {
        if (publishedVersions == null) {
            Collection<String> versions = externalConfig.getPlatformVersions();
            // An empty result is still cached below. The warning is therefore logged once, and
            // every later publication check on this instance returns false without fetching again.
            if (versions.isEmpty()) {
                log.warn("Unable to read published platform versions. Url: '" + externalConfig.getStudioConfigUrl() + "'");
            }

            publishedVersions = new ArrayList<>(versions);
        }
        return publishedVersions;
    }

    public enum ReleaseType {
        BUGFIX, MINOR, MAJOR
    }
}
