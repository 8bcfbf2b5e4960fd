package com.telsaria.studio.ui.sd.layout.model.prop.value;

import com.intellij.psi.xml.XmlTag;

/**
 * The property conditions of a filter. It has no element of its own; each direct "property" child
 * of the filter element becomes a FilterPropertyItem child.
 */
public class FilterPropertyCondition extends ValueModel {

    public static final String PROPERTY = "property";

    public FilterPropertyCondition() {
        // No element of its own; each direct property child becomes a FilterPropertyItem child.
        this.xmlName = null;
    }

    @Override
    protected void readChildren(XmlTag xmlTag) {
        for (XmlTag propertyTag : xmlTag.findSubTags(PROPERTY)) {
            FilterPropertyItem value = new FilterPropertyItem();
            value.fromXml(propertyTag);
            getChildren().add(value);
        }
    }
}
