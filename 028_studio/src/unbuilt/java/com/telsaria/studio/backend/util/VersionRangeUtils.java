/*
 * Decides whether a platform version lies inside a range string, and orders range strings by their
 * upper bounds. Every actual comparison is left to PlatformVersion.compare. A range is either one
 * exact version or "from-to", where either side may be the word "unbounded". A bound such as
 * "7.1.S" is rewritten to "7.1-SNAPSHOT" before comparing.
 */
package com.telsaria.studio.backend.util;

import com.google.common.base.Joiner;
import com.google.common.primitives.Ints;

import java.util.Arrays;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;

public class VersionRangeUtils {
    private static final Pattern LETTERS = Pattern.compile("[a-zA-Z]+");
    
    /**
     * Versions with more than three parts lose the last part if it holds a letter, e.g.
     * "7.2.1.RC1" becomes "7.2.1".
     */
    private static String unlessRCVersion(final String version) {
        String[] parts = version.split("\\.");
        if (parts.length <= 3) {
            return version;
        }
        
        String lastPart = parts[parts.length - 1];
        if (LETTERS.matcher(lastPart).find()) {
            return Joiner.on(".").join(Arrays.copyOf(parts, parts.length - 1));
        } else {
            return version;
        }
    }

    private static boolean isUnbounded(String version) {
        return "unbounded".equals(version);
    }

    public static boolean versionMatchesRange(String version, String range) {
        // A dash marks a range, and only then is a trailing letter part stripped. So "7.2.1.RC1"
        // is tested as "7.2.1" against a range, but as given against an exact version.
        if (range.contains("-")) {
            version = unlessRCVersion(version);
            String[] split = range.split("-");
            // A range with two dashes, such as "7.0-7.1-SNAPSHOT", yields three parts, and "7.0-"
            // yields one part; either way it never matches.
            if (split.length == 2) {
                String from = convertToCubaVersion(split[0]);
                String to = convertToCubaVersion(split[1]);
                if (isUnbounded(from) && !isUnbounded(to)) {
                    // Example: "unbounded-7.1.S" compares the version only against "7.1-SNAPSHOT"
                    // and accepts anything not above it.
                    return PlatformVersion.compare(version, to) <= 0;
                } else if (isUnbounded(to) && !isUnbounded(from)) {
                    return PlatformVersion.compare(version, from) >= 0;
                } else {
                    // Both bounds are inclusive here.
                    return PlatformVersion.compare(version, to) <= 0 && PlatformVersion.compare(version, from) >= 0;
                }
            }
            return false;
        } else {
            return PlatformVersion.compare(version, convertToCubaVersion(range)) == 0;
        }
    }
    
    public static int compareVersionRange(@Nullable String rangeOne, @Nullable String rangeTwo) {
        // Only upper bounds are compared: "6.0-7.1" against "7.2" compares "7.1" with "7.2".
        return PlatformVersion.compare(getLastPartProcessRange(rangeOne), getLastPartProcessRange(rangeTwo));
    }

    @NotNull
    private static String getLastPartProcessRange(@Nullable String rangeOne) {
        // A blank range counts as "6.10". A range without a dash is an exact version and is its
        // own upper bound.
        return StringUtils.isBlank(rangeOne) ? "6.10"
                : convertToCubaVersion(rangeOne.contains("-") ? rangeOne.split("-")[1] : rangeOne);
    }

    private static String convertToCubaVersion(String version) { // eg. 7.1.S -> 7.1-SNAPSHOT
        if (StringUtils.isBlank(version))
            return version;
        String[] split = version.split("\\.");
        // Only three-part versions with numeric first and second parts can be rewritten; "7.1.2"
        // and "x.1.S" come back unchanged.
        if (split.length != 3) {
            return version;
        }
        String front = split[0];
        String mid = split[1];
        String last = split[2];
        if (Ints.tryParse(front) == null || Ints.tryParse(mid) == null) {
            return version;
        }
        if ("S".equals(last)) {
            return front + "." + mid + "-SNAPSHOT";
        } else {
            return version;
        }
    }
}
