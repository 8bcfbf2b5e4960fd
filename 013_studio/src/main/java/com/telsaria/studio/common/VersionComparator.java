/*
 * Orders version strings by splitting them on dots and underscores, padding the shorter list with
 * "0" parts, and comparing part by part: numerically when both parts parse as integers, otherwise
 * as strings. For example "1.2" against "1.10" compares 2 with 10 and returns -8, and "1.0"
 * against "1" pads to equal parts and returns 0. The raw Comparator casts both objects to String.
 */
package com.telsaria.studio.common;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Pattern;

public class VersionComparator implements Comparator {

    public static final Pattern SEPARATOR_PATTERN = Pattern.compile("[\\._]");

    public int compareVersions(String version1, String version2) {
        if (version1.equals(version2)) return 0;

        String[] versionSplit1 = SEPARATOR_PATTERN.split(version1);
        String[] versionSplit2 = SEPARATOR_PATTERN.split(version2);
        int maxLength = Math.max(versionSplit1.length, versionSplit2.length);
        versionSplit1 = padWithZeros(versionSplit1, maxLength);
        versionSplit2 = padWithZeros(versionSplit2, maxLength);

        for (int i = 0; i < versionSplit1.length; i++) {
            String quantity1 = versionSplit1[i];
            String quantity2 = versionSplit2[i];

            // Equal parts are skipped without parsing; the first differing part decides the
            // result.
            if (quantity1.equals(quantity2)) continue;

            try {
                Integer intQuantity1 = Integer.valueOf(quantity1);
                Integer intQuantity2 = Integer.valueOf(quantity2);

                return intQuantity1 - intQuantity2;
            } catch (NumberFormatException e) {
                // Reached when either part is not an integer, e.g. "2" against "rc" compares the
                // strings, so "2" sorts first.
                return quantity1.compareTo(quantity2);
            }

        }
        return 0;
    }

    private String[] padWithZeros(String[] array, int arrayLength) {
        // Returns the same array when it already has the target length.
        if (array.length == arrayLength) return array;

        List<String> newArray = new ArrayList<>(Arrays.asList(array));
        for (int i = 0; i < arrayLength - array.length; i++) {
            newArray.add("0");
        }
        return newArray.toArray(new String[newArray.size()]);
    }

    @Override
    public int compare(Object o1, Object o2) {
        return compareVersions((String) o1, (String) o2);
    }
}
