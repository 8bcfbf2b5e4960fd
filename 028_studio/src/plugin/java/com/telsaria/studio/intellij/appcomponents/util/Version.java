/*
 * Wraps a version string so that versions sort by IntelliJ's version comparison, while equality,
 * hashing and toString use the exact string as given.
 */
package com.telsaria.studio.intellij.appcomponents.util;

import com.intellij.util.text.VersionComparatorUtil;

import org.jetbrains.annotations.NotNull;

public class Version implements Comparable<Version> {

    @NotNull
    public final String myValue;

    public Version(@NotNull final String value) {
        myValue = value;
    }

    @Override
    public int compareTo(@NotNull final Version otherVersion) {
        // Ordering comes from VersionComparatorUtil, but equals and hashCode below compare the raw
        // string.
        return VersionComparatorUtil.compare(myValue, otherVersion.myValue);
    }

    @NotNull
    public String toString() {
        return myValue;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The getClass check means an instance of a subclass never equals a plain Version.
        if (o == null || getClass() != o.getClass()) return false;

        Version version = (Version) o;

        return myValue.equals(version.myValue);
    }

    @Override
    public int hashCode() {
        return myValue.hashCode();
    }
}
