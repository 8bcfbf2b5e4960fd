/*
 * Copies the property rows into a new list of table items, keeping their order and adding no group
 * rows.
 */
package com.telsaria.studio.intellij.ui.sd.designer.prop;

import com.telsaria.studio.intellij.ui.ptable.PTableItem;

import java.util.ArrayList;
import java.util.List;

public class SdPropertiesGrouper {

    public List<PTableItem> group(List<SdPropertyItem> componentProperties) {
        return new ArrayList<>(componentProperties);
    }
}
