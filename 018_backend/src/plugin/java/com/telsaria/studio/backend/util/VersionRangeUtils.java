/*
 * Decides whether a platform version string falls inside a version range and orders ranges by
 * their upper bound, delegating each comparison to PlatformVersion.compare. Before any comparison,
 * range bounds pass through convertToCubaVersion, which rewrites the "major.minor.S" form into
 * "major.minor-SNAPSHOT". For a range test, the version first loses a letter-bearing fourth part
 * through unlessRCVersion. A range is either one exact version or two bounds joined by "-", and
 * the word "unbounded" on one side makes that side open.
 */
package com.telsaria.studio.backend.util;

import com.google.common.base.Joiner;
import com.google.common.primitives.Ints;

import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;

public class VersionRangeUtils {
    private static final Pattern LETTERS = Pattern.compile("[a-zA-Z]+");
    private static String unlessRCVersion(String version){
        String[] splitted = version.split("\\.");
        if (splitted.length < 4) return version;
        String last = splitted[splitted.length-1];
        Matcher matcher = LETTERS.matcher(last);
        if (matcher.find()) {
            return Joiner.on(".").join(Arrays.copyOf(splitted, splitted.length-1));
        } else {
            return version;
        }
    }

    private static boolean isUnbounded(String version){
        return "unbounded".equals(version);
    }

    public static boolean versionMatchesRange(String version, String range) {
        // A range with "-" is split into lower and upper bounds; any split that does not give
        // exactly two parts falls through to false.
        if (range.contains("-")) {
            version = unlessRCVersion(version);
            String[] arr = range.split("-");
            if (arr.length == 2) {
                String lower, upper;
                lower = convertToCubaVersion(arr[0]);
                upper = convertToCubaVersion(arr[1]);
                // With only one side "unbounded", just the other bound is checked, both inclusive;
                // e.g. "6.8-unbounded" accepts "6.9" because compare("6.9", "6.8") >= 0.
                if (isUnbounded(lower) && !isUnbounded(upper)) {
                    return (PlatformVersion.compare(version, upper) <= 0);
                } else if (isUnbounded(upper) && !isUnbounded(lower)) {
                    return (PlatformVersion.compare(version, lower) >= 0);
                } else {
                    boolean matches = PlatformVersion.compare(version, upper) <= 0;
                    matches = matches && PlatformVersion.compare(version, lower) >= 0;
                    return matches;
                }
            }
            return false;
        } else {
            // Without "-" the range is a single version and only an exact match counts.
            return PlatformVersion.compare(version, convertToCubaVersion(range)) == 0;
        }
    }

    /**
     * Orders two ranges by their upper bounds only, so "6.5-6.9" and "6.9" compare as equal.
     */
    public static int compareVersionRange(@Nullable String rangeVersion1, @Nullable String rangeVersion2) {
        String partRange1 = getLastPartProcessRange(rangeVersion1);
        String partRange2 = getLastPartProcessRange(rangeVersion2);
        return PlatformVersion.compare(partRange1, partRange2);
    }

    @NotNull
    private static String getLastPartProcessRange(@Nullable String rangeVersion) {
        // A blank or null range is treated as having the upper bound "6.10".
        if (StringUtils.isBlank(rangeVersion))
            return "6.10";

        // A range without "-" is an exact version and is its own upper bound.
        rangeVersion = convertToCubaVersion(rangeVersion.contains("-") ? rangeVersion.split("-")[1] : rangeVersion);
        return rangeVersion;
    }

    /**
     * Rewrites "6.10.S" to "6.10-SNAPSHOT" only when there are exactly three parts, the first two
     * are integers and the third is exactly "S"; anything else, including blank input, is returned
     * unchanged.
     */
    private static String convertToCubaVersion(String version) {
        if (StringUtils.isBlank(version)) return version;

        String[] splitted = version.split("\\.");
        if (splitted.length != 3) return version;

        String versionMajor = splitted[0];
        String versionMinor = splitted[1];
        String versionVal = splitted[2];

        if (Ints.tryParse(versionMajor) == null || Ints.tryParse(versionMinor) == null) {
            return version;
        }

        if (!"S".equals(versionVal)) {
            return version;
        }

        return versionMajor + "." + versionMinor + "-SNAPSHOT";
    }
}
