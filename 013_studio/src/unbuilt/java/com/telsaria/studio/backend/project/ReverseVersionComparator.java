/*
 * Orders version strings newest first by negating VersionComparator's result, so sorting with it
 * puts the highest version at the start.
 */
package com.telsaria.studio.backend.project;

import java.util.Comparator;

final class ReverseVersionComparator implements Comparator<String> {

        final VersionComparator versionComparator;

        ReverseVersionComparator(VersionComparator versionComparator) {
            this.versionComparator = versionComparator;
        }

        @Override
        public int compare(String s1, String s2) {
            return -versionComparator.compareVersions(s1, s2);
        }
    }
