/*
 * Orders view properties by where their names appear in a given list of names. Listed names come
 * first, in list order, and unlisted names come after them.
 */
package com.telsaria.studio.backend.sd.template;

import com.telsaria.studio.common.model.ViewProperty;

import java.util.Comparator;
import java.util.List;

class ViewPropertyComparator implements Comparator {

    private List<String> order;

    final ScreenTemplateHelper helper;

    public ViewPropertyComparator(ScreenTemplateHelper helper, List order) {
        this.helper = helper;
        this.order = order;
    }

    /**
     * Returns 1 if only p2 is listed, -1 if only p1 is, and otherwise the index difference. With
     * order ["name","code"], "name" against "code" gives 0 - 1 = -1, and two unlisted names give
     * -1 - -1 = 0.
     */
    public int compareByOrder(ViewProperty p1, ViewProperty p2) {
        int p1Index = order.indexOf(p1.getName());
        int p2Index = order.indexOf(p2.getName());
        if (p1Index == -1 && p2Index >= 0) {
            return 1;
        } else if (p1Index >= 0 && p2Index == -1) {
            return -1;
        } else return p1Index - p2Index;
    }

    @Override
    public int compare(Object o1, Object o2) {
        // The raw Comparator casts both arguments, so any object that is not a ViewProperty raises
        // ClassCastException.
        return compareByOrder((ViewProperty) o1, (ViewProperty) o2);
    }
}
