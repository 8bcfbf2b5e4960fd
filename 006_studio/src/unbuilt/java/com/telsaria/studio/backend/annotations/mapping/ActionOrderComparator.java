/*
 * Orders action names by their position in the fixed list lookup, open, clear. A name outside that
 * list gets index -1 and so sorts before all three.
 */
package com.telsaria.studio.backend.annotations.mapping;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

class ActionOrderComparator implements Comparator {

    private final List<String> order;
    final LookupGenerator lookupGenerator;

    ActionOrderComparator(LookupGenerator lookupGenerator) {
        this.lookupGenerator = lookupGenerator;
        order = Arrays.asList("lookup", "open", "clear");
    }

    public int compareNames(String o1, String o2) {
        int idx1 = order.indexOf(o1);
        int idx2 = order.indexOf(o2);
        return Integer.compare(idx1, idx2);
    }

    @Override
    public int compare(Object o1, Object o2) {
        // This is a raw Comparator, so elements must be Strings or the cast throws
        // ClassCastException.
        return compareNames((String) o1, (String) o2);
    }
}
