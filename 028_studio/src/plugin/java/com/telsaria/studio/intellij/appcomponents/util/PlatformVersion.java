/*
 * Wraps a platform version string and derives from it a normalized three-part "major.minor.patch"
 * form, used to check whether the major version is 6. The raw text stays in myValue, and
 * normalization is computed again on each call.
 */
package com.telsaria.studio.intellij.appcomponents.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PlatformVersion extends Version {

    public PlatformVersion(@NotNull String value) {
        super(value);
    }

    /**
     * Keeps the leading "digits.digits" with an optional third ".digits" and drops everything
     * after it, so "6.10.3-SNAPSHOT" becomes "6.10.3" and "7.2-RC1" becomes "7.2". A value that
     * does not start this way, such as "abc", is returned unchanged.
     */
    private static String cutSuffix(String value) {
        final Pattern versionPattern = Pattern.compile("^(\\d+\\.\\d+(\\.\\d+)?).*$");
        final Matcher versionMatcher = versionPattern.matcher(value);
        if (versionMatcher.matches()) {
            return versionMatcher.group(1);
        } else {
            return value;
        }
    }

    /**
     * Pads with ".0" until there are three dot-separated parts, so "7.2" becomes "7.2.0" and "7"
     * becomes "7.0.0". Values that already have three or more parts are left as they are.
     */
    private static String fixNulls(String value) {
        final String[] tokens = value.split("\\.");
        if (tokens.length < 3) {
            final int nulls = 3 - tokens.length;
            final StringBuilder builder = new StringBuilder(value);
            for (int i = 0; i < nulls; i++) {
                builder.append(".0");
            }
            return builder.toString();
        } else {
            return value;
        }
    }

    public static @Nullable PlatformVersion create(@Nullable String value) {
        return value == null ? null : new PlatformVersion(value);
    }

    public String getCleanVersion() {
        return fixNulls(cutSuffix(myValue));
    }

    /**
     * Reads the major version from the normalized form, so "6.10-SNAPSHOT" becomes "6.10.0" and
     * gives true. A non-numeric first part gives false.
     */
    public boolean isCuba6() {
        boolean is6 = false;
        String cleanVersion = getCleanVersion();
        String[] s = cleanVersion.split("\\.");
        if (s.length > 0) {
            try {
                int value = Integer.parseInt(s[0]);
                is6 = value == 6;
            } catch (NumberFormatException ex) {
                // non-numeric major version is not CUBA 6
            }
        }
        return is6;
    }

}
