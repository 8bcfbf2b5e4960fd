/*
 * Models a chart-namespace "property" element with NAME and LOCALIZED_NAME keys. It reads no
 * nested elements; PivotTableInclusionProperty overrides readChildren to read them.
 */
package com.telsaria.studio.ui.sd.layout.model.prop.value;

import org.w3c.dom.Element;

public class PivotTableProperty extends PivotTableValueModel {

    public static final String NAME = "name";
    public static final String LOCALIZED_NAME = "localizedName";

    public PivotTableProperty() {
        super("property");
    }

    @Override
    protected void readChildren(Element element) {
        // Do nothing
    }
}
