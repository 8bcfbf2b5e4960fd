/*
 * Base for the pivot-table models. Each subclass passes its tag name, and this constructor gives
 * all of them the same fixed chart namespace prefix and URI.
 */
package com.telsaria.studio.ui.sd.layout.model.prop.value;

public abstract class PivotTableValueModel extends ValueModel {

    public PivotTableValueModel(String xmlName) {
        this.xmlName = xmlName;
        this.namespacePrefix = "chart";
        this.namespaceUri = "http://schemas.telsaria.com/charts/charts.xsd";
    }
}
