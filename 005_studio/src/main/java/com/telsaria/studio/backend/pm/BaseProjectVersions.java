/*
 * Static helpers for comparing and classifying platform version strings, built on
 * CubaVersionComparator and on splitting versions at dots and dashes. Major and major.minor
 * prefixes come from that split. The platform_X_plus checks compare a project group's platform
 * version against fixed bounds. Sorting, range selection and release lookup work on plain version
 * lists or BaseProjectsGroup lists, keeping either the comparator's order or the list's own order.
 */
package com.telsaria.studio.backend.pm;

import com.telsaria.studio.common.model.base.BaseProject;
import com.telsaria.studio.common.model.base.BaseProjectsGroup;
import com.telsaria.studio.common.model.base.ComponentBaseProject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

public class BaseProjectVersions {

    /**
     * Splits on every dot or dash, so 6.8-SNAPSHOT gives 6, 8 and SNAPSHOT.
     */
    public static final Pattern VERSION_SPLIT_REGEX = Pattern.compile("[\\.-]");

    /**
     * A null version throws NullPointerException here, while isTrial(String) returns false for
     * null.
     */
    public static boolean isSnapshot(String version) {
        return version.endsWith("-SNAPSHOT");
    }

    public static boolean isTrial(String version) {
        return version != null && version.endsWith(".trial");
    }

    public static boolean isTrial(BaseProject baseProject) {
        // Only a ComponentBaseProject carries a version; any other project counts as not trial.
        String version = baseProject instanceof ComponentBaseProject ? ((ComponentBaseProject) baseProject).getVersion() : null;
        return isTrial(version);
    }

    /**
     * Sorts the list in place in the reverse of the comparator's order, by negating its result.
     */
    public static void sort(List<String> versions) {
        final CubaVersionComparator versionComparator = new CubaVersionComparator();
        Collections.sort(versions, new Comparator<String>() {
            @Override
            public int compare(String v1, String v2) {
                return - versionComparator.compare(v1, v2);
            }
        });
    }

    /**
     * Both groups must share a name or IllegalArgumentException is thrown. Versions with the same
     * major.minor count as equal, e.g. 6.8.1 and 6.8.5 give 0; otherwise the full versions are
     * compared.
     */
    public static int compareMajorMinor(BaseProjectsGroup group1, BaseProjectsGroup group2) {
        if (!Objects.equals(group1.getName(), group2.getName())) {
            throw new IllegalArgumentException("groups must have the same name");
        }
        if (getMajorMinor(group1).equals(getMajorMinor(group2))) {
            return 0;
        }
        return new CubaVersionComparator().compare(group1.getVersion(), group2.getVersion());
    }

    public static int compare(String v1, String v2) {
        return new CubaVersionComparator().compare(v1, v2);
    }

    /**
     * Each platform_X_plus check compares the group's platform version to a fixed bound. Bounds
     * ending in -SNAPSHOT use a strict > and release bounds use >=, so results depend on where
     * CubaVersionComparator places snapshot versions.
     */
    public static boolean platform_5_6_plus(BaseProjectsGroup baseProjectsGroup) {
        return BaseProjectVersions.compare(baseProjectsGroup.getPlatformVersion(), "5.5-SNAPSHOT") > 0;
    }

    public static boolean platform_5_6_1_plus(BaseProjectsGroup baseProjectsGroup) {
        return BaseProjectVersions.compare(baseProjectsGroup.getPlatformVersion(), "5.6.1") >= 0;
    }

    public static boolean platform_5_6_10_plus(BaseProjectsGroup baseProjectsGroup) {
        return BaseProjectVersions.compare(baseProjectsGroup.getPlatformVersion(), "5.6.10") >= 0;
    }

    public static boolean platform_6_0_plus(BaseProjectsGroup baseProjectsGroup) {
        return BaseProjectVersions.compare(baseProjectsGroup.getPlatformVersion(), "5.999-SNAPSHOT") > 0;
    }

    public static boolean platform_6_0_4_plus(BaseProjectsGroup baseProjectsGroup) {
        return BaseProjectVersions.compare(baseProjectsGroup.getPlatformVersion(), "6.0.4") >= 0;
    }

    public static boolean platform_6_0_7_plus(BaseProjectsGroup baseProjectsGroup) {
        return BaseProjectVersions.compare(baseProjectsGroup.getPlatformVersion(), "6.0.7") >= 0;
    }

    public static boolean platform_6_1_plus(BaseProjectsGroup baseProjectsGroup) {
        return BaseProjectVersions.compare(baseProjectsGroup.getPlatformVersion(), "6.0-SNAPSHOT") > 0;
    }

    public static boolean platform_6_2_plus(BaseProjectsGroup baseProjectsGroup) {
        return BaseProjectVersions.compare(baseProjectsGroup.getPlatformVersion(), "6.1-SNAPSHOT") > 0;
    }

    public static boolean platform_6_3_plus(BaseProjectsGroup baseProjectsGroup) {
        return BaseProjectVersions.compare(baseProjectsGroup.getPlatformVersion(), "6.2-SNAPSHOT") > 0;
    }

    public static boolean platform_6_4_plus(BaseProjectsGroup baseProjectsGroup) {
        return BaseProjectVersions.compare(baseProjectsGroup.getPlatformVersion(), "6.3-SNAPSHOT") > 0;
    }

    public static boolean platform_6_5_plus(BaseProjectsGroup baseProjectsGroup) {
        return BaseProjectVersions.compare(baseProjectsGroup.getPlatformVersion(), "6.4-SNAPSHOT") > 0;
    }

    public static boolean platform_6_6_plus(BaseProjectsGroup baseProjectsGroup) {
        return BaseProjectVersions.compare(baseProjectsGroup.getPlatformVersion(), "6.5-SNAPSHOT") > 0;
    }

    public static boolean platform_6_7_plus(BaseProjectsGroup baseProjectsGroup) {
        return BaseProjectVersions.compare(baseProjectsGroup.getPlatformVersion(), "6.6-SNAPSHOT") > 0;
    }

    public static boolean platform_6_8_plus(BaseProjectsGroup baseProjectsGroup) {
        return BaseProjectVersions.compare(baseProjectsGroup.getPlatformVersion(), "6.7-SNAPSHOT") > 0;
    }

    public static boolean platform_6_8_4_plus(BaseProjectsGroup baseProjectsGroup) {
        return BaseProjectVersions.compare(baseProjectsGroup.getPlatformVersion(), "6.8.4") >= 0;
    }

    public static boolean platform_6_9_plus(BaseProjectsGroup baseProjectsGroup) {
        return BaseProjectVersions.compare(baseProjectsGroup.getPlatformVersion(), "6.8-SNAPSHOT") > 0;
    }

    public static boolean platform_6_10_plus(BaseProjectsGroup baseProjectsGroup) {
        return BaseProjectVersions.compare(baseProjectsGroup.getPlatformVersion(), "6.9-SNAPSHOT") > 0;
    }

    public static String unlessRCVersion(String version) {
        // Removes only the first .RC plus digits that ends at a word boundary. For example,
        // 6.8.5.RC1 becomes 6.8.5, and 6.8.RC12-SNAPSHOT becomes 6.8-SNAPSHOT. The lazy digit
        // match still takes all of 12, because no boundary falls between two digits.
        return version.replaceFirst("\\.RC\\d+?\\b", "");
    }

    /**
     * Keeps versions above current's major.minor and not above target's, comparing against the
     * bare major.minor strings, so with current 6.7.3 the lower bound is 6.7. The result comes
     * back in the comparator's order, the reverse of sort().
     */
    public static List<String> getBetween(List<String> available, String current, String target) {
        List<String> result = new ArrayList<>();
        String currentMM = getMajorMinor(current);
        String targetMM = getMajorMinor(target);
        for (String v : available) {
            if (BaseProjectVersions.compare(v, currentMM) > 0 && BaseProjectVersions.compare(v, targetMM) <= 0) {
                result.add(v);
            }
        }
        Collections.sort(result, new CubaVersionComparator());
        return result;
    }

    /**
     * A null list throws NullPointerException and an empty one gives null. Otherwise the first
     * non-snapshot group in list order wins, and when every group is a snapshot the first group is
     * returned.
     */
    @Nullable
    public static BaseProjectsGroup getLatestRelease(List<BaseProjectsGroup> groups) {
        Objects.requireNonNull(groups);
        if (groups.isEmpty()) {
            return null;
        }

        for (BaseProjectsGroup group : groups) {
            if (!BaseProjectVersions.isSnapshot(group.getVersion())) {
                return group;
            }
        }
        return groups.get(0);
    }

    public static String getMajorMinor(BaseProjectsGroup group) {
        return getMajorMinor(group.getVersion());
    }

    /**
     * Needs at least two parts, so 6.8.2 gives 6.8 while 6 throws IllegalArgumentException.
     */
    public static String getMajorMinor(String version) {
        String[] parts = VERSION_SPLIT_REGEX.split(version);
        if (parts.length >= 2) {
            return parts[0] + "." + parts[1];
        }

        throw new IllegalArgumentException("Invalid version: " + version);
    }

    public static String getMajor(BaseProjectsGroup group) {
        return getMajor(group.getVersion());
    }

    /**
     * Pattern.split drops trailing empty parts, so a version made only of separators, such as ".",
     * leaves no parts and throws.
     */
    public static String getMajor(String version) {
        String[] parts = VERSION_SPLIT_REGEX.split(version);
        if (parts.length >= 1) {
            return parts[0];
        }

        throw new IllegalArgumentException("Invalid version: " + version);
    }
}
