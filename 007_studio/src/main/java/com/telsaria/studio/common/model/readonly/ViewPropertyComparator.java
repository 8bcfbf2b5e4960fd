/*
 * Orders view properties by the index of their names in a list of attribute names, with unlisted
 * names sorted after every listed one.
 */
package com.telsaria.studio.common.model.readonly;

import com.telsaria.studio.common.model.View.Property;

import java.util.Comparator;
import java.util.List;

// sort view properties accordingly to their order in the entity
class ViewPropertyComparator implements Comparator<Property> {

    private List<String> attributeNames;

    final ReadOnlyView view;

    public ViewPropertyComparator(ReadOnlyView view, List attributeNames) {
        this.view = view;
        this.attributeNames = attributeNames;
    }

    @Override
    public int compare(Property o1, Property o2) {
        int position1 = attributeNames.indexOf(o1.getName());
        int position2 = attributeNames.indexOf(o2.getName());
        // Example: list [id, name]; 'name' (1) against unlisted 'code' (-1) returns -1, so 'code'
        // goes last; two unlisted names give -1 - -1 = 0, a tie.
        if (position1 == -1 && position2 >= 0) {
            return 1;
        } else if (position1 >= 0 && position2 == -1) {
            return -1;
        } else {
            return position1 - position2;
        }
    }
}
