package com.telsaria.studio.ui.sd.layout.model.prop.value;

import com.intellij.psi.xml.XmlTag;

/**
 * Holds derivedProperty entries as children, in the order they appear in the XML.
 */
public class PivotTableDerivedProperties extends PivotTableValueModel {

    public PivotTableDerivedProperties() {
        super("derivedProperties");
    }

    @Override
    protected void readChildren(XmlTag xmlTag) {
        for (XmlTag childTag : xmlTag.findSubTags("chart:derivedProperty")) {
            PivotTableDerivedProperty value = new PivotTableDerivedProperty();
            value.fromXml(childTag);
            getChildren().add(value);
        }
    }
}
