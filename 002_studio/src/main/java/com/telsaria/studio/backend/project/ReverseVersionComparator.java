/*
 * Raw Comparator that orders version strings newest first by negating
 * VersionComparator.compareSegments; non-String arguments fail the cast with ClassCastException.
 */
package com.telsaria.studio.backend.project;

import java.util.Comparator;

final class ReverseVersionComparator implements Comparator {
    final VersionComparator comparator;

    ReverseVersionComparator(VersionComparator comparator) {
        this.comparator = comparator;
    }

    public int compareReversed(String o1, String o2) {
        return -comparator.compareSegments(o1, o2);
    }

    @Override
    public int compare(Object o1, Object o2) {
        return compareReversed((String) o1, (String) o2);
    }
}
