package com.telsaria.studio.backend.project;

import com.telsaria.studio.common.model.project.ProjectGroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

public class VersionUtils {

    /**
     * Splits on both dots and hyphens, so "6.0-SNAPSHOT" becomes 6, 0 and SNAPSHOT.
     */
    public static final Pattern SEPARATOR_PATTERN = Pattern.compile("[\\.-]");

    public static boolean isSnapshot(String version) {
        // Case-sensitive suffix test.
        return version.endsWith("-SNAPSHOT");
    }

    /**
     * Sorts a list of version strings in descending order.
     *
     * @param versions list to be sorted
     */
    public static void sortVersions(List<String> versions) {
        // Highest version first.
        Comparator<String> c = new ReverseVersionComparator(new VersionComparator());
        Collections.sort(versions, c);
    }

    /**
     * Compares versions of two ProjectGroup instances.
     * <br> Versions with the same major.minor part are considered equal.
     *
     * @param group1 group1
     * @param group2 group2
     * @return negative, zero or positive integer indicating whether version of <code>group1</code>
     * is less than, equal to or greater than version of <code>group2</code>.
     */
    public static int compareProjectGroups(ProjectGroup group1, ProjectGroup group2) {
        if (!Objects.equals(group1.getName(), group2.getName())) {
            // Groups with different names are rejected even when their versions match.
            throw new IllegalArgumentException("groups must have the same name");
        }
        final String mm1 = majorMinorOf(group1);
        final String mm2 = majorMinorOf(group2);
        // Short-circuits before the full comparison, so 6.1.2 and 6.1.5 compare as 0. Any other
        // pair falls through to a full version comparison.
        if (mm1.equals(mm2))
            return 0;
        return new VersionComparator().compareVersions(group1.getVersion(), group2.getVersion());
    }

    /**
     * Compares two version strings.
     *
     * @param v1 version 1
     * @param v2 version 2
     * @return negative, zero or positive integer indicating whether version <code>v1</code>
     * is less than, equal to or greater than version <code>v2</code>.
     */
    public static int compareVersions(String v1, String v2) {
        return new VersionComparator().compareVersions(v1, v2);
    }

    /**
     * The AboveN checks compare strictly against an N-SNAPSHOT marker. The AtLeast checks compare
     * inclusively against a release number.
     */
    public static boolean isPlatformAboveFive0(ProjectGroup group) {
        return compareVersions(group.getPlatformVersion(), "5.0-SNAPSHOT") > 0;
    }

    public static boolean isPlatformAboveFive1(ProjectGroup group) {
        return compareVersions(group.getPlatformVersion(), "5.1-SNAPSHOT") > 0;
    }

    public static boolean isPlatformAboveFive2(ProjectGroup group) {
        return compareVersions(group.getPlatformVersion(), "5.2-SNAPSHOT") > 0;
    }

    public static boolean isPlatformAboveFive3(ProjectGroup group) {
        return compareVersions(group.getPlatformVersion(), "5.3-SNAPSHOT") > 0;
    }

    public static boolean isPlatformAtLeast5_4_3(ProjectGroup group) {
        return compareVersions(group.getPlatformVersion(), "5.4.3") >= 0;
    }

    public static boolean isPlatformAboveFive4(ProjectGroup group) {
        return compareVersions(group.getPlatformVersion(), "5.4-SNAPSHOT") > 0;
    }

    public static boolean isPlatformAboveFive5(ProjectGroup group) {
        return compareVersions(group.getPlatformVersion(), "5.5-SNAPSHOT") > 0;
    }

    public static boolean isPlatformAtLeast5_6_1(ProjectGroup group) {
        return compareVersions(group.getPlatformVersion(), "5.6.1") >= 0;
    }

    public static boolean isPlatformAtLeast5_6_10(ProjectGroup group) {
        return compareVersions(group.getPlatformVersion(), "5.6.10") >= 0;
    }

    public static boolean isPlatformAboveFive999(ProjectGroup group) {
        return compareVersions(group.getPlatformVersion(), "5.999-SNAPSHOT") > 0;
    }

    public static boolean isPlatformAtLeast6_0_4(ProjectGroup group) {
        return compareVersions(group.getPlatformVersion(), "6.0.4") >= 0;
    }

    public static boolean isPlatformAtLeast6_0_7(ProjectGroup group) {
        return compareVersions(group.getPlatformVersion(), "6.0.7") >= 0;
    }

    public static boolean isPlatformAboveSix0(ProjectGroup group) {
        return compareVersions(group.getPlatformVersion(), "6.0-SNAPSHOT") > 0;
    }

    public static boolean isPlatformAboveSix1(ProjectGroup group) {
        return compareVersions(group.getPlatformVersion(), "6.1-SNAPSHOT") > 0;
    }

    public static boolean isPlatformAboveSix2(ProjectGroup group) {
        return compareVersions(group.getPlatformVersion(), "6.2-SNAPSHOT") > 0;
    }

    /**
     * Removes any .RCNN information from version string.
     *
     * @param version version to strip
     * @return version without .RCNN
     */
    public static String stripReleaseCandidate(String version) {
        // The lazy \d+? still takes every digit, because \b needs a non-word character or the end
        // after it. So "6.2.RC12-SNAPSHOT" becomes "6.2-SNAPSHOT". Only the first match is
        // removed, and "rc" in lower case is left alone.
        return version.replaceFirst("\\.RC\\d+?\\b", "");
    }

    public static List<String> versionsBetween(List<String> versions, String fromVersion, String toVersion) {
        // Bounds are compared by their major.minor part only
        final String fromMajorMinor = majorMinor(fromVersion);
        final String toMajorMinor = majorMinor(toVersion);
        List<String> result = new ArrayList<>();
        for (String version : versions) {
            if (VersionUtils.compareVersions(version, fromMajorMinor) > 0 &&
                    VersionUtils.compareVersions(version, toMajorMinor) <= 0) {

                result.add(version);
            }
        }
        Collections.sort(result, new VersionComparator());
        return result;
    }

    @Nullable
    public static ProjectGroup selectDefaultGroup(List<ProjectGroup> groups) {
        // A null list throws. An empty list yields null.
        Objects.requireNonNull(groups);

        if (groups.isEmpty()) {
            return null;
        }

        // select first release version
        for (ProjectGroup g : groups) {
            // List order decides which release wins. With no release at all, the first snapshot is
            // returned.
            if (!isSnapshot(g.getVersion())) {
                return g;
            }
        }

        // Return the first group if no releases found
        return groups.get(0);
    }

    /**
     * Returns a version string containing only a major and minor elements.
     *
     * @param group project group
     * @return version only having two elements: "major.minor"
     */
    public static String majorMinorOf(ProjectGroup group) {
        return majorMinor(group.getVersion());
    }

    public static String majorMinor(String version) {
        String[] parts = SEPARATOR_PATTERN.split(version);
        // Fewer than two parts throws. For example, "6" is rejected, while "6.1.2-SNAPSHOT" gives
        // "6.1".
        if (parts.length >= 2)
            return parts[0] + "." + parts[1];
        throw new IllegalArgumentException("Invalid version: " + version);
    }

    /**
     * Returns a version string containing only the major element.
     *
     * @param group project group
     * @return version only having one element: "major"
     */
    public static String majorOf(ProjectGroup group) {
        return major(group.getVersion());
    }

    public static String major(String version) {
        String[] parts = SEPARATOR_PATTERN.split(version);
        // For example, "6.1.2" gives "6".
        if (parts.length >= 1)
            return parts[0];
        throw new IllegalArgumentException("Invalid version: " + version);
    }
}
