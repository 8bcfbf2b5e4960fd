package com.telsaria.studio.ui.sd.layout.model.prop.value;

import org.w3c.dom.Element;

/**
 * Property element with attributes only; nested elements are not read.
 */
public class DsPropertyValue extends ValueModel {

    public static final String PROPERTY = "property";

    public DsPropertyValue() {
        this.xmlName = PROPERTY;
    }

    @Override
    protected void readChildren(Element element) {
        // No nested elements
    }
}
