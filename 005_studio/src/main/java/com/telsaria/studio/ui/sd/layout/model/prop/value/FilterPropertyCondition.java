package com.telsaria.studio.ui.sd.layout.model.prop.value;

import net.sf.practicalxml.DomUtil;

import org.w3c.dom.Element;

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
    protected void readChildren(Element element) {
        for (Element propertyEl : DomUtil.getChildren(element, PROPERTY)) {
            FilterPropertyItem value = new FilterPropertyItem();
            value.fromXml(propertyEl);
            getChildren().add(value);
        }
    }
}
