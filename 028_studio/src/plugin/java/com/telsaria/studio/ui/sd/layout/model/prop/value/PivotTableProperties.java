package com.telsaria.studio.ui.sd.layout.model.prop.value;

import com.intellij.psi.xml.XmlTag;

/**
 * The properties of a pivot table: one PivotTableProperty child per property element.
 */
public class PivotTableProperties extends PivotTableValueModel {

    public PivotTableProperties() {
        super("properties");
    }

    @Override
    protected void readChildren(XmlTag xmlTag) {
        // Only property children are kept, in document order.
        for (XmlTag childTag : xmlTag.findSubTags("chart:property")) {
            PivotTableProperty value = new PivotTableProperty();
            value.fromXml(childTag);
            getChildren().add(value);
        }
    }
}
