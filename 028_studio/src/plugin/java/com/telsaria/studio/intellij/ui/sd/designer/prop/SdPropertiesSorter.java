/*
 * Orders property rows in place by ascending position index, breaking ties by caption through
 * StudioUtils.compare, and returns the same list it was given.
 */
package com.telsaria.studio.intellij.ui.sd.designer.prop;

import com.telsaria.studio.backend.util.StudioUtils;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty;

import java.util.List;

public class SdPropertiesSorter {

    public List<SdPropertyItem> sort(List<SdPropertyItem> items) {
        items.sort((p1, p2) -> {
            ComponentProperty prop1 = p1.getProperty();
            ComponentProperty prop2 = p2.getProperty();
            int positionCompare = Integer.compare(prop1.getPositionIndex(), prop2.getPositionIndex());
            // Example: indexes 1 and 3 put the first row ahead without looking at captions; only
            // equal indexes reach the caption comparison.
            if (positionCompare != 0) {
                return positionCompare;
            }
            return StudioUtils.compare(prop1.getPropertyCaption(), prop2.getPropertyCaption(), false);
        });
        return items;
    }
}
