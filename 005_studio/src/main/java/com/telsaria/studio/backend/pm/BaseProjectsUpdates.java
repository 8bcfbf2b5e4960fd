/*
 * Reports which newer platform release lines are actually published, by checking project groups
 * against a list of versions read once from ExternalConfigManager. Each public method walks the
 * groups in list order and returns the first match, so the caller's ordering decides which release
 * is reported. The published list is loaded lazily under the AppLock and then shared by every
 * check.
 */
package com.telsaria.studio.backend.pm;

import com.telsaria.studio.backend.AppLock;
import com.telsaria.studio.common.ExternalConfigManager;
import com.telsaria.studio.common.model.base.BaseProjectsGroup;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BaseProjectsUpdates {
    
    private Logger log = LoggerFactory.getLogger(BaseProjectsUpdates.class);
    
    /**
     * Volatile, so a list assigned inside appLock.execute is seen by threads that read it without
     * the lock; once set, it is never reloaded.
     */
    private volatile List<String> publishedVersions;
    
    private AppLock appLock;
    private final ExternalConfigManager externalConfig;

    public BaseProjectsUpdates(AppLock appLock, ExternalConfigManager externalConfig) {
        this.appLock = appLock;
        this.externalConfig = externalConfig;
    }

    /**
     * Returns the first non-snapshot group with the same major.minor as current whose exact
     * version is published; e.g. current 6.8.2 can yield 6.8.5.
     */
    @Nullable
    public String getLatestBugFixRelease(List<BaseProjectsGroup> groups, String current) {
        for (BaseProjectsGroup group : groups) {
            if (!BaseProjectVersions.isSnapshot(group.getVersion())
                    && BaseProjectVersions.getMajorMinor(group).equals(BaseProjectVersions.getMajorMinor(current))) {
                if (isPublished(group)) {
                    return group.getVersion();
                }
            }
        }
        
        return null;
    }

    /**
     * Matches on major only and returns a major.minor string, not a full version. Snapshot groups
     * are not skipped, since only their major.minor has to appear among published versions.
     */
    @Nullable
    public String getLatestMinorRelease(List<BaseProjectsGroup> groups, String current) {
        for (BaseProjectsGroup group : groups) {
            if (BaseProjectVersions.getMajor(group).equals(BaseProjectVersions.getMajor(current))) {
                if (isPublishedMinor(group)) {
                    return BaseProjectVersions.getMajorMinor(group);
                }
            }
        }

        return null;
    }

    /**
     * Looks only at the first group and needs a non-empty list, because get(0) throws on an empty
     * one.
     */
    @Nullable
    public String getLatestMajorRelease(List<BaseProjectsGroup> groups) {
        if (isPublishedMajor(groups.get(0))) {
            return BaseProjectVersions.getMajor(groups.get(0));
        }

        return null;
    }

    private boolean isPublished(BaseProjectsGroup group) {
        return getPublishedVersions().contains(group.getVersion());
    }

    private boolean isPublishedMinor(BaseProjectsGroup group) {
        for (String version : getPublishedVersions()) {
            if (BaseProjectVersions.getMajorMinor(version).equals(BaseProjectVersions.getMajorMinor(group))) {
                return true;
            }
        }
        return false;
    }

    private boolean isPublishedMajor(BaseProjectsGroup group) {
        for (String version : getPublishedVersions()) {
            if (BaseProjectVersions.getMajor(version).equals(BaseProjectVersions.getMajor(group))) {
                return true;
            }
        }
        return false;
    }

    private List<String> getPublishedVersions() {
        if (publishedVersions == null) {
            // The second null check inside the lock keeps two threads from both fetching the
            // versions. An empty result is still stored, so a failed read is logged once and not
            // retried.
            appLock.execute(new Runnable() {
                @Override
                public void run() {
                    if (publishedVersions == null) {
                        Collection<String> platformVersions = externalConfig.getPlatformVersions();
                        if (platformVersions.isEmpty()) {
                            log.warn("Unable to read published platform versions. Url: '" + externalConfig.getStudioConfigUrl() + "'");
                        }
                        publishedVersions = new ArrayList<>(platformVersions);
                    }
                }
            });
        }
        
        return publishedVersions;
    }

    public enum ReleaseType {
        BUGFIX, MINOR
    }
}
