/*
 * Compares two view properties by the indexes of their names in an attribute-name list given at
 * construction. Two absent names compare equal.
 */
package com.telsaria.studio.common.model.readonly;

import com.telsaria.studio.common.model.ViewProperty;

import java.util.Comparator;
import java.util.List;

/**
 * Orders view properties by the position of their attributes; unknown attributes go last.
 */
class ViewPropertyComparator implements Comparator<ViewProperty> {

    private List<String> attributeNames;

    public ViewPropertyComparator(List attributeNames) {
        this.attributeNames = attributeNames;
    }

    @Override
    public int compare(ViewProperty p1, ViewProperty p2) {
        int index1 = attributeNames.indexOf(p1.getName());
        int index2 = attributeNames.indexOf(p2.getName());
        if (index1 == -1 && index2 >= 0) {
            return 1;
        } else if (index1 >= 0 && index2 == -1) {
            return -1;
        }
        // With names [id, name, code], "code" against "id" gives 2 - 0, so code sorts after id;
        // two absent names give -1 - -1 = 0 and keep their order under a stable sort.
        return index1 - index2;
    }
}
