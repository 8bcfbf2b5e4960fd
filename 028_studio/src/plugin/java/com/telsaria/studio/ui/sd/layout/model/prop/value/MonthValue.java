package com.telsaria.studio.ui.sd.layout.model.prop.value;

import com.intellij.psi.xml.XmlTag;

/**
 * One month entry with month and value attributes and no nested elements.
 */
public class MonthValue extends ValueModel {

    public static final String XML_NAME = "month";
    public static final String MONTH = "month";
    public static final String VALUE = "value";

    public MonthValue() {
        xmlName = XML_NAME;
    }

    @Override
    protected void readChildren(XmlTag xmlTag) {
        // nothing
    }
}
