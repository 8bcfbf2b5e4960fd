/*
 * Orders view configs alphabetically by their toString text, using ObjectUtils.compare, which
 * sorts a null string before any non-null one.
 */
package com.telsaria.studio.ui.ed.view;

import com.telsaria.studio.common.model.ViewConfig;

import java.util.Comparator;

import org.apache.commons.lang.ObjectUtils;

class ViewConfigComparator implements Comparator {
    final ViewPropertiesPanel panel;

    ViewConfigComparator(ViewPropertiesPanel panel) {
        this.panel = panel;
    }

    @Override
    public int compare(Object o1, Object o2) {
        // Both arguments must be ViewConfig instances, or the cast throws ClassCastException.
        return compareConfigs((ViewConfig) o1, (ViewConfig) o2);
    }

    public int compareConfigs(ViewConfig vc1, ViewConfig vc2) {
        // The configs themselves must not be null, since toString is called on each of them.
        return ObjectUtils.compare(vc1.toString(), vc2.toString());
    }
}
