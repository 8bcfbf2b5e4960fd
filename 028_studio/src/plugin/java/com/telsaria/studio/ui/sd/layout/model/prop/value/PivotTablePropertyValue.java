package com.telsaria.studio.ui.sd.layout.model.prop.value;

import com.intellij.psi.xml.XmlTag;

/**
 * Leaf value entry of an inclusion property, no nested elements.
 */
public class PivotTablePropertyValue extends PivotTableValueModel {

    public static final String VALUE = "value";

    public PivotTablePropertyValue() {
        super("value");
    }

    @Override
    protected void readChildren(XmlTag xmlTag) {
    }
}
