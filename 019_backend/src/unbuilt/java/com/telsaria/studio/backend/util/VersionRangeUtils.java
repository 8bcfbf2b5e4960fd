/*
 * Tests platform versions against ranges written either as one version or as "low-high", where
 * either bound may be "unbounded" and a third part "S" marks a snapshot. It also orders ranges by
 * their upper bound. Bounds are normalised by convertToCubaVersion, and PlatformVersion.compare
 * does the actual ordering.
 */
package com.telsaria.studio.backend.util;

import com.google.common.base.Joiner;
import com.google.common.primitives.Ints;

import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

public class VersionRangeUtils {
    private final static Pattern LETTERS = Pattern.compile("[a-zA-Z]+");

    private static final String DEFAULT_CUBA_PLATFORM = "6.10";

    private static String unlessRCVersion(String version) {
        String[] parts = version.split("\\.");
        // Only versions with more than three dot parts lose a final part containing letters:
        // "7.2.1.RC1" becomes "7.2.1", while "6.10.RC2" is kept whole.
        if (parts.length <= 3) {
            return version;
        }
        String part = parts[parts.length - 1];
        Matcher matcher = LETTERS.matcher(part);
        if (matcher.find()) {
            return Joiner.on(".").join(Arrays.copyOf(parts, parts.length - 1));
        } else {
            return version;
        }
    }

    private static boolean isUnbounded(String version) {
        return "unbounded".equals(version);
    }

    public static boolean versionMatchesRange(String version, String range) {
        if (range.contains("-")) {
            String moduleArtifactVersion = unlessRCVersion(version);
            String[] versions = range.split("-");
            // Bounds are inclusive, and a range splitting into other than two parts, such as
            // "6.8-7.0-7.2", matches nothing. For example, "6.8.S-unbounded" gives v1
            // "6.8-SNAPSHOT", so a version comparing at or above that matches.
            if (versions.length == 2) {
                String v1 = convertToCubaVersion(versions[0]);
                String v2 = convertToCubaVersion(versions[1]);
                if (isUnbounded(v1) && !isUnbounded(v2)) {
                    return PlatformVersion.compare(moduleArtifactVersion, v2) <= 0;
                } else if (isUnbounded(v2) && !isUnbounded(v1)) {
                    return PlatformVersion.compare(moduleArtifactVersion, v1) >= 0;
                } else {
                    return PlatformVersion.compare(moduleArtifactVersion, v2) <= 0 &&
                            PlatformVersion.compare(moduleArtifactVersion, v1) >= 0;
                }
            } else {
                return false;
            }
        } else {
            // Without a hyphen the version is compared exactly and keeps any letter suffix, which
            // is stripped only in the range case.
            return PlatformVersion.compare(version, convertToCubaVersion(range)) == 0;
        }
    }

    public static int compareVersionRange(@Nullable String o1, @Nullable String o2) {
        // Blank ranges count as 6.10 and only upper bounds are compared, so "6.8-6.10" and an
        // empty range compare as equal.
        return PlatformVersion.compare(getLastPartProcessRange(o1), getLastPartProcessRange(o2));
    }

    @NotNull
    private static String getLastPartProcessRange(@Nullable String range) {
        if (StringUtils.isBlank(range)) {
            return DEFAULT_CUBA_PLATFORM;
        }

        // A range without a hyphen is an exact version and is its own upper bound.
        String lastVersionInRange = range.contains("-") ? range.split("-")[1] : range;
        String result = convertToCubaVersion(lastVersionInRange);

        return result;
    }

    private static String convertToCubaVersion(String version) {
        if (StringUtils.isBlank(version)) {
            return version;
        }
        String[] parts = version.split("\\.");
        // Only three-part versions with numeric major and minor and a final "S" are rewritten, so
        // "7.1.S" becomes "7.1-SNAPSHOT". Anything else, including null, blank and "unbounded",
        // comes back unchanged.
        if (parts.length != 3)
            return version;

        String major = parts[0];
        String minor = parts[1];
        if (Ints.tryParse(major) == null || Ints.tryParse(minor) == null) {
            return version;
        }

        if ("S".equals(parts[2])) {
            return major + "." + minor + "-SNAPSHOT";
        } else {
            return version;
        }
    }
}
