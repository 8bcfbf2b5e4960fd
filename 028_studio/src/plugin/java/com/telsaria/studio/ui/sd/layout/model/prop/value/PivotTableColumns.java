package com.telsaria.studio.ui.sd.layout.model.prop.value;

import com.intellij.psi.xml.XmlTag;

/**
 * The columns of a pivot table: one PivotTableColumn child per column element.
 */
public class PivotTableColumns extends PivotTableValueModel {

    public PivotTableColumns() {
        super("columns");
    }

    @Override
    protected void readChildren(XmlTag xmlTag) {
        // Only column children are kept, in document order.
        for (XmlTag childTag : xmlTag.findSubTags("chart:column")) {
            PivotTableColumn value = new PivotTableColumn();
            value.fromXml(childTag);
            getChildren().add(value);
        }
    }
}
