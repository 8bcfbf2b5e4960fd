package com.telsaria.studio.ui.sd.layout.model.prop.value;

import com.intellij.psi.xml.XmlTag;

/**
 * The rows of a pivot table: one PivotTableRow child per row element.
 */
public class PivotTableRows extends PivotTableValueModel {

    public PivotTableRows() {
        super("rows");
    }

    @Override
    protected void readChildren(XmlTag xmlTag) {
        // Only row children are kept, in document order.
        for (XmlTag childTag : xmlTag.findSubTags("chart:row")) {
            PivotTableRow value = new PivotTableRow();
            value.fromXml(childTag);
            getChildren().add(value);
        }
    }
}
