/*
 * Sorts view properties by where their names appear in a given list: listed names come first in
 * list order, and names missing from the list come after all listed ones.
 */
package com.telsaria.studio.backend.screen;

import com.telsaria.studio.common.model.View;

import java.util.Comparator;
import java.util.List;

class NameOrderComparator implements Comparator {

    private List<String> order;

    public NameOrderComparator(List order) {
        this.order = order;
    }

    public int compareByOrder(View.Property o1, View.Property o2) {
        int prevIndex = order.indexOf(o1.getName());
        int nextIndex = order.indexOf(o2.getName());
        if (prevIndex == -1 && nextIndex >= 0) {
            return 1;
        } else if (prevIndex >= 0 && nextIndex == -1) {
            return -1;
        } else {
            // When both names are missing this gives -1 - -1 = 0, so unlisted properties compare
            // equal; indexes 2 and 5 give -3, which puts the first property ahead.
            return prevIndex - nextIndex;
        }
    }

    @Override
    public int compare(Object o1, Object o2) {
        return compareByOrder((View.Property) o1, (View.Property) o2);
    }
}
