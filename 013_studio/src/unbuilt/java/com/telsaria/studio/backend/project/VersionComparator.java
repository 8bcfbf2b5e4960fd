/*
 * Orders version strings part by part after splitting them with VersionUtils.SEPARATOR_PATTERN.
 * Equal parts are skipped, a SNAPSHOT part sorts after any other, numeric parts compare as
 * integers and other parts compare lexically.
 */
package com.telsaria.studio.backend.project;

import java.util.Comparator;

public class VersionComparator implements Comparator {

    public int compareVersions(String v1, String v2) {
        if (v1.equals(v2))
            return 0;

        String[] v1Parts = VersionUtils.SEPARATOR_PATTERN.split(v1);
        String[] v2Parts = VersionUtils.SEPARATOR_PATTERN.split(v2);

        int i = 0;
        for (; i < v1Parts.length; i++) {
            // With parts [6,2,1] against [6,2], the third step finds v2 exhausted and returns -1;
            // swapped, the loop ends and the length check returns 1.
            if (v2Parts.length <= i)
                return -1;

            String v1Part = v1Parts[i];
            String v2Part = v2Parts[i];
            if (v1Part.equals(v2Part))
                continue;

            if (v1Part.equals("SNAPSHOT"))
                return 1;
            if (v2Part.equals("SNAPSHOT"))
                return -1;
            try {
                Integer v1Int = Integer.valueOf(v1Part);
                Integer v2Int = Integer.valueOf(v2Part);
                // E.g. "10" against "9" gives 1, where string order would give -1.
                return v1Int - v2Int;
            } catch (NumberFormatException ignored) {
            }
            return v1Part.compareTo(v2Part);
        }
        if (v1Parts.length < v2Parts.length)
            return 1;

        return 0;
    }

    @Override
    public int compare(Object obj1, Object obj2) {
        return compareVersions((String) obj1, (String) obj2);
    }
}
