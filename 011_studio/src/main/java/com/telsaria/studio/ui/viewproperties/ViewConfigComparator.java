/*
 * Orders ViewConfig objects by comparing their toString() results, which is how the panel sorts
 * each module's configs before adding them to its config combo.
 */
package com.telsaria.studio.ui.viewproperties;

import com.telsaria.studio.ui.ed.view.ViewPropertiesPanel;
import com.telsaria.studio.common.model.ViewConfig;

import java.util.Comparator;

import org.apache.commons.lang.ObjectUtils;

class ViewConfigComparator implements Comparator {
    final ViewPropertiesPanel owner;

    ViewConfigComparator(ViewPropertiesPanel owner) {
        this.owner = owner;
    }

    /**
     * ObjectUtils.compare ranks a null string below any non-null one, but a null config fails
     * earlier on toString().
     */
    public int compareViewConfigs(ViewConfig o1, ViewConfig o2) {
        return ObjectUtils.compare(o1.toString(), o2.toString());
    }

    @Override
    public int compare(Object o1, Object o2) {
        return compareViewConfigs((ViewConfig) o1, (ViewConfig) o2);
    }
}
