package com.telsaria.studio.ui.sd.layout.model.prop.value;

import com.intellij.psi.xml.XmlTag;

/**
 * Leaf entry of a pivot rows list, no nested elements.
 */
public class PivotTableRow extends PivotTableValueModel {

    public static final String VALUE = "value";

    public PivotTableRow() {
        super("row");
    }

    @Override
    protected void readChildren(XmlTag xmlTag) {
    }
}
