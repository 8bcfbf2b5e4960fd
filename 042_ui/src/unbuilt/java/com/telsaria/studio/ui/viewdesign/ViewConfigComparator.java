/*
 * Orders config files by their toString text through commons-lang ObjectUtils.compare, which ranks
 * null below any string; arguments that are not ViewConfigFile throw ClassCastException.
 */
package com.telsaria.studio.ui.viewdesign;

import com.telsaria.studio.common.model.ViewConfigFile;

import java.util.Comparator;

import org.apache.commons.lang.ObjectUtils;

class ViewConfigComparator implements Comparator {
    final ViewPropertiesPanel panel;

    ViewConfigComparator(ViewPropertiesPanel panel) {
        this.panel = panel;
    }

    public int compareByName(ViewConfigFile viewConfig1, ViewConfigFile viewConfig2) {
        return ObjectUtils.compare(viewConfig1.toString(), viewConfig2.toString());
    }

    @Override
    public int compare(Object view1, Object view2) {
        return compareByName((ViewConfigFile) view1, (ViewConfigFile) view2);
    }
}
