package com.telsaria.studio.ui.sd.layout.model.prop.value;

import com.intellij.psi.xml.XmlTag;

/**
 * Leaf entry of a pivot columns list with no nested elements.
 */
public class PivotTableColumn extends PivotTableValueModel {

    public static final String VALUE = "value";

    public PivotTableColumn() {
        super("column");
    }

    @Override
    protected void readChildren(XmlTag xmlTag) {
    }
}
