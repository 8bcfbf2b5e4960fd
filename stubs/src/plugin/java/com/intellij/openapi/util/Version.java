// Stand-in for IntelliJ's com.intellij.openapi.util.Version (not in kotlin-compiler): a
// major.minor.bugfix version, parsed from the leading numbers of a string and compared by them.
package com.intellij.openapi.util;

import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class Version implements Comparable<Version> {
    private static final Pattern NUMBERS = Pattern.compile("(\\d+)(?:\\.(\\d+))?(?:\\.(\\d+))?");

    public final int major;
    public final int minor;
    public final int bugfix;

    public Version(int major, int minor, int bugfix) {
        this.major = major;
        this.minor = minor;
        this.bugfix = bugfix;
    }

    /** The version at the start of the text ("7.2.10-SNAPSHOT" gives 7.2.10), or null when it starts with no number. */
    @Nullable
    public static Version parseVersion(@NotNull String versionString) {
        Matcher m = NUMBERS.matcher(versionString.trim());
        if (!m.lookingAt()) {
            return null;
        }
        return new Version(Integer.parseInt(m.group(1)),
                m.group(2) == null ? 0 : Integer.parseInt(m.group(2)),
                m.group(3) == null ? 0 : Integer.parseInt(m.group(3)));
    }

    public boolean lessThan(int major, int minor, int bugfix) {
        return compareTo(major, minor, bugfix) < 0;
    }

    public int compareTo(int major, int minor) {
        return compareTo(major, minor, 0);
    }

    public int compareTo(int major, int minor, int bugfix) {
        if (this.major != major) return Integer.compare(this.major, major);
        if (this.minor != minor) return Integer.compare(this.minor, minor);
        return Integer.compare(this.bugfix, bugfix);
    }

    @Override
    public int compareTo(@NotNull Version other) {
        return compareTo(other.major, other.minor, other.bugfix);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Version && compareTo((Version) o) == 0;
    }

    @Override
    public int hashCode() {
        return Objects.hash(major, minor, bugfix);
    }

    @Override
    public String toString() {
        return major + "." + minor + "." + bugfix;
    }
}
