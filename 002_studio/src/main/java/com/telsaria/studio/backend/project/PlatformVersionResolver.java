package com.telsaria.studio.backend.project;

import java.util.List;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.telsaria.studio.backend.AppLock;
import com.telsaria.studio.common.ExternalConfigManager;
import com.telsaria.studio.common.model.base.BaseProjectsGroup;

public class PlatformVersionResolver {
    Logger log = LoggerFactory.getLogger(PlatformVersionResolver.class);

    /**
     * Volatile so that a list stored by VersionLoader is seen by threads that read it without
     * going through source.
     */
    volatile List<String> versionCache;

    private AppLock source;
    final ExternalConfigManager provider;

    public PlatformVersionResolver(AppLock source, ExternalConfigManager provider) {
        this.source = source;
        this.provider = provider;
    }

    /**
     * Finds the first non-snapshot published group with the same major-minor version as `platformVersion`
     *
     * @param groups          group list
     * @param platformVersion version to find
     * @return version of the matching group or null
     */
    @Nullable
    public String findMatchingVersion(List<BaseProjectsGroup> groups, String platformVersion) {
        // Returns the first match in list order. The exact version must appear in the published
        // list, not just its major-minor.
        for (BaseProjectsGroup group : groups) {
            if (!VersionUtils.isSnapshot(group.getVersion())
                    && VersionUtils.getMajorMinor(group).equals(VersionUtils.toMajorMinor(platformVersion))
                    && isKnownVersion(group)) {
                return group.getVersion();
            }
        }
        return null;
    }

    /**
     * Finds the first group with the same major version as `platformVersion` whose major-minor version is published
     *
     * @param groups          group list
     * @param platformVersion version to find
     * @return major-minor version of the matching group or null
     */
    @Nullable
    public String findMatchingPlatform(List<BaseProjectsGroup> groups, String platformVersion) {
        for (BaseProjectsGroup group : groups) {
            // Matches on major only: platform "6.8.4" picks the first group with major "6" whose
            // major-minor appears among the published versions.
            if (VersionUtils.getMajor(group).equals(VersionUtils.toMajor(platformVersion)) && isKnownPlatformGroup(group)) {
                return VersionUtils.getMajorMinor(group);
            }
        }
        return null;
    }

    @Nullable
    public String findFirstSupported(List<BaseProjectsGroup> groups) {
        // Only the first group is examined; an empty list throws IndexOutOfBoundsException.
        if (isKnownMajorGroup(groups.get(0))) {
            return VersionUtils.getMajor(groups.get(0));
        }
        return null;
    }

    private boolean isKnownVersion(BaseProjectsGroup group) {
        return getKnownVersions().contains(group.getVersion());
    }

    private boolean isKnownPlatformGroup(BaseProjectsGroup group) {
        for (String version : getKnownVersions()) {
            if (VersionUtils.toMajorMinor(version).equals(VersionUtils.getMajorMinor(group))) {
                return true;
            }
        }
        return false;
    }

    private boolean isKnownMajorGroup(BaseProjectsGroup group) {
        for (String version : getKnownVersions()) {
            if (VersionUtils.toMajor(version).equals(VersionUtils.getMajor(group))) {
                return true;
            }
        }
        return false;
    }

    private List<String> getKnownVersions() {
        // The check happens outside source, and VersionLoader repeats it inside, so a list already
        // stored by another caller is not reloaded.
        if (versionCache == null) {
            source.execute(new VersionLoader(this));
        }
        return versionCache;
    }
}
