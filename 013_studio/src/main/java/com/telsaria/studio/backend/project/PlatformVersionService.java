/*
 * Matches project groups against a list of published platform versions read from a remote text
 * file. The list lives in a volatile field filled by PublishedVersionsLoader on the AsyncRunner.
 * Until it arrives, each lookup sees an empty list and schedules another load, so all three
 * finders return null during that time. Each finder walks the groups in order and returns from the
 * first group that qualifies, comparing major or major.minor strings produced by VersionUtils.
 */
package com.telsaria.studio.backend.project;

import com.telsaria.studio.backend.AsyncRunner;
import com.telsaria.studio.common.model.project.ProjectGroup;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PlatformVersionService {

    private Logger logger = LoggerFactory.getLogger(PlatformVersionService.class);

    volatile List<String> publishedVersions;

    private AsyncRunner executor;

    public PlatformVersionService(AsyncRunner executor) {
        this.executor = executor;
    }

    @Nullable
    public String findMatchingVersion(List<ProjectGroup> groups, String platformVersion) {
        for (ProjectGroup group : groups) {
            if (!VersionUtils.isSnapshot(group.getVersion())
                    && VersionUtils.majorMinorOf(group).equals(VersionUtils.toMajorMinor(platformVersion))
                    && isKnownVersion(group)) {
                return group.getVersion();
            }
        }

        return null;
    }

    @Nullable
    public String findMatchingPlatformVersion(List<ProjectGroup> groups, String cubaVersion) {
        for (ProjectGroup group : groups) {
            if (VersionUtils.majorOf(group).equals(VersionUtils.toMajor(cubaVersion))
                    && hasMatchingPlatform(group)) {
                return VersionUtils.majorMinorOf(group);
            }
        }

        return null;
    }

    @Nullable
    public String findFirstVersion(List<ProjectGroup> groups) {
        // Looks only at the first group; an empty list makes get(0) throw
        // IndexOutOfBoundsException.
        if (hasMatchingCube(groups.get(0)))
            return VersionUtils.majorOf(groups.get(0));
        else
            return null;
    }

    private boolean isKnownVersion(ProjectGroup group) {
        return getPublishedVersions().contains(group.getVersion());
    }

    private boolean hasMatchingPlatform(ProjectGroup group) {
        for (String version : getPublishedVersions()) {
            if (VersionUtils.toMajorMinor(version).equals(VersionUtils.majorMinorOf(group))) {
                return true;
            }
        }

        return false;
    }

    private boolean hasMatchingCube(ProjectGroup group) {
        for (String version : getPublishedVersions()) {
            if (VersionUtils.toMajor(version).equals(VersionUtils.majorOf(group))) {
                return true;
            }
        }

        return false;
    }

    private List<String> getPublishedVersions() {
        // Starts a background load whenever nothing is stored yet. Returns whatever is stored at
        // this moment, or an empty list while nothing is stored.
        List<String> versions = publishedVersions;
        if (versions == null) {
            executor.runAsync(new PublishedVersionsLoader(this));
            return new ArrayList<>();
        }

        return versions;
    }

    final List<String> fetchPublishedVersions() {
        List<String> versions = new ArrayList<>();

        // Reads whitespace-separated tokens. If the stream cannot be opened, a warning is logged
        // and an empty list is returned; the loader still stores that list, so no later call
        // refetches.
        try (Scanner scanner = new Scanner(new URL("http://files.vendor.example/releases/version-list.txt").openStream())) {
            while (scanner.hasNext()) {
                versions.add(scanner.next());
            }
        } catch (IOException e) {
            logger.warn("Unable to read published platform versions: " + e);
        }

        return versions;
    }
}
