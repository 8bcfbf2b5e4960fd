/*
 * Sorts view properties so that names found in the attribute list follow that list's order, and
 * names not in the list come last.
 */
package com.telsaria.studio.backend.model.readonly;

import com.telsaria.studio.backend.model.View.Property;

import java.util.Comparator;
import java.util.List;

class ViewPropertyComparator implements Comparator<Property> {
    private List<String> attributeNames;

    public ViewPropertyComparator(List<String> attributeNames) {
        this.attributeNames = attributeNames;
    }

    @Override
    public int compare(Property p1, Property p2) {
        int p1AttrPos = attributeNames.indexOf(p1.getName());
        int p2AttrPos = attributeNames.indexOf(p2.getName());
        if (p1AttrPos == -1 && p2AttrPos >= 0) return 1;
        if (p1AttrPos >= 0 && p2AttrPos == -1) return -1;
        // When both names are unlisted the result is 0, so List.sort, which is stable, keeps their
        // relative order.
        return p1AttrPos - p2AttrPos;
    }
}
