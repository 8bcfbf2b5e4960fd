package com.telsaria.studio.ui.sd.layout.model.prop.value;

import org.w3c.dom.Element;

/**
 * One "custom" condition of a filter. Its settings are attributes only.
 */
public class FilterCustomItem extends ValueModel {

    public FilterCustomItem() {
        this.xmlName = FilterCustomCondition.CUSTOM;
    }

    @Override
    protected void readChildren(Element element) {
    }
}
