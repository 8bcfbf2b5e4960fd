/*
 * Compares dot- or hyphen-separated version strings segment by segment, numerically where both
 * segments parse as integers and lexically otherwise, with a SNAPSHOT segment ranking above any
 * other differing segment at the same position.
 */
package com.telsaria.studio.backend.project;

import java.util.Comparator;

public class VersionComparator implements Comparator {

    /**
     * @return a negative number, if left version is less than right version; 0, if they're equal; a positive number if left version is greater than right version
     */
    public int compareSegments(String left, String right) {
        if (left.equals(right)) {
            return 0;
        }
        String[] lsplit = VersionUtils.separatorPattern.split(left);
        String[] rsplit = VersionUtils.separatorPattern.split(right);
        for (int i = 0; i < lsplit.length; i++) {
            // When right runs out of segments first, left counts as smaller: 5.5-SNAPSHOT against
            // 5.5 gives -1.
            if (rsplit.length <= i) {
                return -1;
            }

            String l = lsplit[i];
            String r = rsplit[i];
            if (l.equals(r)) {
                continue;
            }

            if (l.equals("SNAPSHOT")) {
                return 1;
            }
            if (r.equals("SNAPSHOT")) {
                return -1;
            }

            try {
                int li = Integer.valueOf(l);
                int ri = Integer.valueOf(r);
                // Numeric difference, so 5.6.10 against 5.6.9 gives 1 where a string comparison of
                // 10 and 9 would give a negative number.
                return li - ri;
            } catch (NumberFormatException e) {
                return l.compareTo(r);
            }
        }
        // All shared segments are equal and left is shorter, so left counts as greater, the mirror
        // of the check at the top of the loop.
        if (lsplit.length < rsplit.length) {
            return 1;
        }
        return 0;
    }

    @Override
    public int compare(Object o1, Object o2) {
        return compareSegments((String) o1, (String) o2);
    }
}
