/*
 * Orders lookup action names by their position in a fixed list, so sorted actions come out as
 * lookup, open, clear.
 */
package com.telsaria.studio.backend.annotation.attributes;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

class LookupActionComparator implements Comparator {
    private final List<String> actionOrder;
    final LookupAnnotation owner;

    LookupActionComparator(LookupAnnotation owner) {

        this.owner = owner;
        this.actionOrder = Arrays.asList("lookup", "open", "clear");
    }

    public int compareActions(String first, String second) {
        // indexOf gives -1 for a name not in the list, so unknown actions sort before lookup; e.g.
        // comparing clear (index 2) with open (index 1) returns a positive value.
        int indexFirst = this.actionOrder.indexOf(first);
        int indexSecond = this.actionOrder.indexOf(second);
        return Integer.compare(indexFirst, indexSecond);
    }

    @Override
    public int compare(Object o1, Object o2) {
        return compareActions((String) o1, (String) o2);
    }
}
