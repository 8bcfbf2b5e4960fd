/*
 * Models one "value" element, which PivotTableInclusionProperty creates for each match. VALUE is
 * its key, and it has no nested children.
 */
package com.telsaria.studio.ui.sd.layout.model.prop.value;

import org.w3c.dom.Element;

public class PivotTablePropertyValue extends PivotTableValueModel {

    public static final String VALUE = "value";

    public PivotTablePropertyValue() {
        super("value");
    }

    @Override
    protected void readChildren(Element element) {
        // Do nothing
    }
}
