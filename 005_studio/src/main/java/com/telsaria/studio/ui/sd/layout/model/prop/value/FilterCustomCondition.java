package com.telsaria.studio.ui.sd.layout.model.prop.value;

import net.sf.practicalxml.DomUtil;

import org.w3c.dom.Element;

/**
 * The custom conditions of a filter. It has no element of its own; each direct "custom" child of
 * the filter element becomes a FilterCustomItem child.
 */
public class FilterCustomCondition extends ValueModel {

    public static final String CUSTOM = "custom";

    public FilterCustomCondition() {
        // No element of its own; each direct custom child becomes a FilterCustomItem child.
        this.xmlName = null;
    }

    @Override
    protected void readChildren(Element element) {
        for (Element customEl : DomUtil.getChildren(element, CUSTOM)) {
            FilterCustomItem value = new FilterCustomItem();
            value.fromXml(customEl);
            getChildren().add(value);
        }
    }
}
