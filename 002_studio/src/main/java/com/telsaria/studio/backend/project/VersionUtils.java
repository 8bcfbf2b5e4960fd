/*
 * Static helpers that split version strings on dots and hyphens, compare them through
 * VersionComparator and answer platform threshold questions for project groups. The thresholds are
 * either strictly-after checks against an X-SNAPSHOT version or inclusive at-least checks against
 * a release, always made on the group's platform version; the ProjectGroup variants apply the same
 * strictly-after rule to another group type. toMajorMinor and toMajor reduce a version to its
 * leading segments and throw IllegalArgumentException when too few exist, which every major-minor
 * comparison, the range filter and the group helpers inherit. No state is kept; each call builds
 * its own comparator.
 */
package com.telsaria.studio.backend.project;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

import com.telsaria.studio.common.model.base.BaseProjectsGroup;
import com.telsaria.studio.common.model.project.ProjectGroup;

public class VersionUtils {
    /**
     * Splits on dots and hyphens, so 6.2-SNAPSHOT becomes 6, 2 and SNAPSHOT.
     */
    public static final Pattern separatorPattern = Pattern.compile("[\\.-]");

    public static boolean isSnapshot(String version) {
        // Case-sensitive suffix match; 6.2-snapshot is not treated as a snapshot.
        return version.endsWith("-SNAPSHOT");
    }

    /**
     * Sort versions from most recent to oldest ones
     */
    public static void sortVersions(List<String> versions) {
        VersionComparator c = new VersionComparator();
        // The negated comparison gives descending order: 6.2.0 sorts before 6.1.5, and
        // 6.2-SNAPSHOT sorts before 6.2.0 because its SNAPSHOT segment ranks higher.
        Collections.sort(versions, (s1, s2) -> -c.compareSegments(s1, s2));
    }

    public static int compareGroupVersions(BaseProjectsGroup g1, BaseProjectsGroup g2) {
        // Only groups with the same name may be compared; otherwise this throws
        // IllegalArgumentException.
        if (!Objects.equals(g1.getName(), g2.getName())) {
            throw new IllegalArgumentException("groups must have the same name");
        }
        // Equal major-minor counts as equal whatever follows, so 6.2.0 and 6.2.5 give 0; only
        // differing lines fall through to a full segment comparison.
        if (getMajorMinor(g1).equals(getMajorMinor(g2))) {
            return 0;
        }
        VersionComparator c = new VersionComparator();
        return c.compareSegments(g1.getVersion(), g2.getVersion());
    }

    /**
     * @return a negative number, if v1 less than v2; 0, if they're equal; a positive number if v1 greater than v2
     */
    public static int compareVersions(String v1, String v2) {
        VersionComparator c = new VersionComparator();
        return c.compareSegments(v1, v2);
    }

    public static boolean isAfter55Snapshot(BaseProjectsGroup g) {
        VersionComparator c = new VersionComparator();
        // Strictly after: 5.5.0 gives false because the SNAPSHOT segment on the right wins at the
        // third position, 5.6.0 gives true at the second, and a plain 5.5 gives true because it is
        // shorter.
        int cmp = c.compareSegments(g.getPlatformVersion(), "5.5-SNAPSHOT");
        return cmp > 0;
    }

    public static boolean isAtLeast561(BaseProjectsGroup g) {
        VersionComparator c = new VersionComparator();
        // Inclusive: 5.6.1 itself gives 0 and passes, while 5.6.0 gives -1.
        int cmp = c.compareSegments(g.getPlatformVersion(), "5.6.1");
        return cmp >= 0;
    }

    public static boolean isAtLeast5610(BaseProjectsGroup g) {
        VersionComparator c = new VersionComparator();
        // Segments compare numerically here: 5.6.9 against 5.6.10 gives 9 - 10 = -1 and fails.
        int cmp = c.compareSegments(g.getPlatformVersion(), "5.6.10");
        return cmp >= 0;
    }

    public static boolean isAfter5999Snapshot(BaseProjectsGroup g) {
        VersionComparator c = new VersionComparator();
        // Any 6.x version passes at the first segment; a 5.x version passes only if its minor
        // number exceeds 999.
        int cmp = c.compareSegments(g.getPlatformVersion(), "5.999-SNAPSHOT");
        return cmp > 0;
    }

    public static boolean isAtLeast604(BaseProjectsGroup g) {
        VersionComparator c = new VersionComparator();
        int cmp = c.compareSegments(g.getPlatformVersion(), "6.0.4");
        return cmp >= 0;
    }

    public static boolean isAtLeast607(BaseProjectsGroup g) {
        VersionComparator c = new VersionComparator();
        int cmp = c.compareSegments(g.getPlatformVersion(), "6.0.7");
        return cmp >= 0;
    }

    public static boolean isAfter60Snapshot(BaseProjectsGroup g) {
        VersionComparator c = new VersionComparator();
        // Same rule as the other snapshot thresholds: 6.0.4 gives false and 6.1.0 gives true.
        int cmp = c.compareSegments(g.getPlatformVersion(), "6.0-SNAPSHOT");
        return cmp > 0;
    }

    public static boolean isAfter61Snapshot(BaseProjectsGroup g) {
        VersionComparator c = new VersionComparator();
        int cmp = c.compareSegments(g.getPlatformVersion(), "6.1-SNAPSHOT");
        return cmp > 0;
    }

    public static boolean isAfter62Snapshot(BaseProjectsGroup g) {
        VersionComparator c = new VersionComparator();
        int cmp = c.compareSegments(g.getPlatformVersion(), "6.2-SNAPSHOT");
        return cmp > 0;
    }

    public static boolean isAfter63Snapshot(BaseProjectsGroup g) {
        VersionComparator c = new VersionComparator();
        int cmp = c.compareSegments(g.getPlatformVersion(), "6.3-SNAPSHOT");
        return cmp > 0;
    }

    public static boolean isAfter64Snapshot(BaseProjectsGroup g) {
        VersionComparator c = new VersionComparator();
        int cmp = c.compareSegments(g.getPlatformVersion(), "6.4-SNAPSHOT");
        return cmp > 0;
    }

    public static boolean isAfter65Snapshot(BaseProjectsGroup g) {
        VersionComparator c = new VersionComparator();
        int cmp = c.compareSegments(g.getPlatformVersion(), "6.5-SNAPSHOT");
        return cmp > 0;
    }

    public static boolean isAfter66Snapshot(BaseProjectsGroup g) {
        VersionComparator c = new VersionComparator();
        int cmp = c.compareSegments(g.getPlatformVersion(), "6.6-SNAPSHOT");
        return cmp > 0;
    }

    public static boolean isAfter67Snapshot(BaseProjectsGroup g) {
        VersionComparator c = new VersionComparator();
        int cmp = c.compareSegments(g.getPlatformVersion(), "6.7-SNAPSHOT");
        return cmp > 0;
    }

    public static boolean isAtLeast684(BaseProjectsGroup g) {
        VersionComparator c = new VersionComparator();
        // Inclusive check against 6.8.4; 6.9 passes at the second segment with 9 - 8 = 1.
        int cmp = c.compareSegments(g.getPlatformVersion(), "6.8.4");
        return cmp >= 0;
    }

    /**
     * Removes release candidate suffix like ".RC1" if any exists
     */
    public static String stripReleaseCandidate(String version) {
        // Removes only the first match, so 7.0.RC2 becomes 7.0; a version without such a suffix is
        // returned unchanged.
        return version.replaceFirst("\\.RC\\d+?\\b", "");
    }

    /**
     * Returns versions that are greater than the major-minor of `fromVersion` and less or equal the major-minor of `toVersion`
     */
    public static List<String> filterVersionsInRange(List<String> versions, String fromVersion, String toVersion) {
        // Worked case: versions 6.1.0, 6.2.0, 6.2.1 and 6.3.0 with from 6.1.5 and to 6.2.3 reduce
        // the bounds to 6.1 and 6.2. 6.1.0 compares below 6.1 because it has more segments and is
        // dropped; 6.2.0 and 6.2.1 are above 6.1 and not above 6.2, so they stay; 6.3.0 is above
        // 6.2 and is dropped.
        List<String> res = new ArrayList<>();
        String fromMM = toMajorMinor(fromVersion);
        String toMM = toMajorMinor(toVersion);
        for (String version : versions) {
            if (compareVersions(version, fromMM) > 0 && compareVersions(version, toMM) <= 0) {
                res.add(version);
            }
        }
        // The result is ascending, the opposite of the order sortVersions produces.
        Collections.sort(res, new VersionComparator());
        return res;
    }

    /**
     * Returns the first non-snapshot group taken from the list of groups sorted by version in descending order,
     * or the first group if all of them are snapshots
     */
    @Nullable
    public static BaseProjectsGroup findFirstStable(List<BaseProjectsGroup> groups) {
        // A null list throws NullPointerException; an empty list returns null.
        Objects.requireNonNull(groups);
        if (groups.isEmpty()) {
            return null;
        }

        // Iterates in the given order; no sorting happens here.
        for (BaseProjectsGroup group : groups) {
            if (!isSnapshot(group.getVersion())) {
                return group;
            }
        }
        return groups.get(0);
    }

    public static String getMajorMinor(BaseProjectsGroup group) {
        return toMajorMinor(group.getVersion());
    }

    /**
     * Returns major and minor components of the platform version
     */
    public static String toMajorMinor(String version) {
        // 6.2-SNAPSHOT and 6.2.1 both give 6.2; the kept segments are always joined with a dot, so
        // 6-2 also gives 6.2.
        String[] sp = separatorPattern.split(version);
        if (sp.length >= 2) {
            return sp[0] + "." + sp[1];
        }
        // A single-segment version such as 6 ends here.
        throw new IllegalArgumentException("Invalid version: " + version);
    }

    public static String getMajor(BaseProjectsGroup group) {
        return toMajor(group.getVersion());
    }

    /**
     * Returns major component of the platform version
     */
    public static String toMajor(String version) {
        // 6.2.1 gives 6; only a split that yields no segments, as for a lone separator, reaches
        // the throw.
        String[] sp = separatorPattern.split(version);
        if (sp.length >= 1) {
            return sp[0];
        }
        throw new IllegalArgumentException("Invalid version: " + version);
    }

    public static boolean isPlatformAboveFive0(ProjectGroup group) {
        // These ProjectGroup variants use the same strictly-after rule as the isAfter...Snapshot
        // methods above.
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

    public static boolean isPlatformAboveFive5(ProjectGroup group) {
        return compareVersions(group.getPlatformVersion(), "5.5-SNAPSHOT") > 0;
    }

    public static boolean isPlatformAboveFive999(ProjectGroup group) {
        return compareVersions(group.getPlatformVersion(), "5.999-SNAPSHOT") > 0;
    }

    public static boolean isPlatformAboveSix2(ProjectGroup group) {
        return compareVersions(group.getPlatformVersion(), "6.2-SNAPSHOT") > 0;
    }

    /**
     * Returns a version string containing only a major and minor elements.
     *
     * @param group project group
     * @return version only having two elements: "major.minor"
     */
    public static String majorMinorOf(ProjectGroup group) {
        // Uses the group's own version, not the platform version that the threshold checks read.
        return toMajorMinor(group.getVersion());
    }

    /**
     * Returns a version string containing only the major element.
     *
     * @param group project group
     * @return version only having one element: "major"
     */
    public static String majorOf(ProjectGroup group) {
        return toMajor(group.getVersion());
    }
}
