/*
 * Sorts view configs by their toString text so the panel's combo box lists them in order; compare
 * casts both arguments, so only ViewConfig values may be passed.
 */
package com.telsaria.studio.ui.view.design;

import com.telsaria.studio.common.model.ViewConfig;
import com.telsaria.studio.ui.ed.view.ViewPropertiesPanel;

import java.util.Comparator;

import org.apache.commons.lang.ObjectUtils;

/**
 * Orders view configs by their string form.
 */
class ViewConfigComparator implements Comparator {

    final ViewPropertiesPanel panel;

    ViewConfigComparator(ViewPropertiesPanel panel) {
        this.panel = panel;
    }

    public int compareViews(ViewConfig view1, ViewConfig view2) {
        // The strings are compared with String.compareTo, which is case-sensitive, so "B" sorts
        // before "a".
        return ObjectUtils.compare(view1.toString(), view2.toString());
    }

    @Override
    public int compare(Object view1, Object view2) {
        return compareViews((ViewConfig) view1, (ViewConfig) view2);
    }
}
