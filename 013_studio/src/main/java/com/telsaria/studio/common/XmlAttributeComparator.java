/*
 * Orders XML attribute names so that xmlns, xmlns:xsi, xsi:schemaLocation and id come first in
 * that order, and all other names follow alphabetically.
 */
package com.telsaria.studio.common;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

/**
 * Implements XML attribute order
 */
class XmlAttributeComparator implements Comparator {

    private static Map<String, Integer> ATTRIBUTE_ORDER;

    static {
        ATTRIBUTE_ORDER = new HashMap();
        ATTRIBUTE_ORDER.put("xmlns", 10);
        ATTRIBUTE_ORDER.put("xmlns:xsi", 20);
        ATTRIBUTE_ORDER.put("xsi:schemaLocation", 30);
        ATTRIBUTE_ORDER.put("id", 40);
    }

    private int rank(String attributeName) {
        Integer rank = ATTRIBUTE_ORDER.get(attributeName);
        // Every unlisted name gets rank 1000, after all listed ones.
        return rank == null ? 1000 : rank;
    }

    public int compareAttributes(String name1, String name2) {
        int rank1 = rank(name1);
        int rank2 = rank(name2);

        // Equal ranks fall back to String order. For example, 'id' (40) against 'name' (1000)
        // gives -960, so id sorts first.
        return rank1 == rank2 ? name1.compareTo(name2) : rank1 - rank2;
    }

    @Override
    public int compare(Object o1, Object o2) {
        return compareAttributes((String) o1, (String) o2);
    }
}
