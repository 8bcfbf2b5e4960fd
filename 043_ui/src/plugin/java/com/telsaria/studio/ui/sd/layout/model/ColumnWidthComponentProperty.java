/*
 * An integer component property that keeps its base constructor but reports getColumnWidth and
 * setColumnWidth as its getter and setter names.
 */
package com.telsaria.studio.ui.sd.layout.model;

import com.telsaria.studio.ui.sd.layout.model.baseprop.IntegerComponentProperty;

class ColumnWidthComponentProperty extends IntegerComponentProperty {

    ColumnWidthComponentProperty(String property, Object defaultValue, Class... validComponents) {
        super(property, defaultValue, validComponents);
    }

    @Override
    public String getGetterName() {
        return "getColumnWidth";
    }

    @Override
    public String getSetterName() {
        return "setColumnWidth";
    }
}
