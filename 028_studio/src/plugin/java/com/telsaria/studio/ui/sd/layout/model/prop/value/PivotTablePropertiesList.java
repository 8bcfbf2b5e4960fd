package com.telsaria.studio.ui.sd.layout.model.prop.value;

import com.intellij.psi.xml.XmlTag;

/**
 * Reads like PivotTableProperties, but the element name is chosen by the caller.
 */
public class PivotTablePropertiesList extends PivotTableValueModel {

    public PivotTablePropertiesList(String xmlName) {
        super(xmlName);
    }

    @Override
    protected void readChildren(XmlTag xmlTag) {
        for (XmlTag childTag : xmlTag.findSubTags("chart:property")) {
            PivotTableProperty value = new PivotTableProperty();
            value.fromXml(childTag);
            getChildren().add(value);
        }
    }
}
