package com.telsaria.studio.ui.sd.layout.model.prop.value;

import com.intellij.psi.xml.XmlTag;

/**
 * The "properties" element of a filter, with include, exclude and excludeProperties attributes and
 * no nested elements.
 */
public class FilterPropertiesCondition extends ValueModel {

    public static final String PROPERTIES = "properties";
    public static final String INCLUDE = "include";
    public static final String EXCLUDE = "exclude";
    public static final String EXCLUDE_PROPERTIES = "excludeProperties";

    public FilterPropertiesCondition() {
        this.xmlName = PROPERTIES;
    }

    @Override
    protected void readChildren(XmlTag xmlTag) {
    }
}
