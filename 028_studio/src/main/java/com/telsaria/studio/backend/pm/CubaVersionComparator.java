/*
 * Orders version strings by splitting both on a shared separator pattern and comparing them
 * element by element. At the first differing element, SNAPSHOT ranks above anything else, numbers
 * are compared numerically and other text lexically. When one version is a prefix of the other,
 * the shorter one ranks higher.
 */
package com.telsaria.studio.backend.pm;


import java.util.Comparator;

public class CubaVersionComparator implements Comparator<String> {

    @Override
    public int compare(String v1, String v2) {
        if (v1.equals(v2))
            return 0;

        String[] v1elems = BaseProjectVersions.VERSION_SPLIT_REGEX.split(v1);
        String[] v2elems = BaseProjectVersions.VERSION_SPLIT_REGEX.split(v2);

        int i = 0;
        while (i < v1elems.length) {
            if (v2elems.length <= i) {
                return -1;
            }
            String v1elem = v1elems[i];
            String v2elem = v2elems[i];

            if (v1elem.equals(v2elem))
                i++;
            else if (v1elem.equals("SNAPSHOT"))
                return 1;
            else if (v2elem.equals("SNAPSHOT"))
                return -1;
            else {
                try {
                    Integer n1 = Integer.valueOf(v1elem);
                    Integer n2 = Integer.valueOf(v2elem);
                    // For example, "6.10" against "6.9" gives 10 - 9 = 1, so v1 is greater.
                    return n1 - n2;
                } catch (NumberFormatException e) {
                    // non-numeric parts are compared as text
                    return v1elem.compareTo(v2elem);
                }
            }
        }

        if (v1elems.length < v2elems.length) {
            return 1;
        }

        return 0;
    }
}
