package com.telsaria.studio.ui.sd.layout.model.prop.value;

import com.intellij.psi.xml.XmlTag;

/**
 * Inclusion properties under an element name chosen by the caller; each reads its own value children.
 */
public class PivotTableInclusions extends PivotTableValueModel {

    public PivotTableInclusions(String xmlName) {
        super(xmlName);
    }

    @Override
    protected void readChildren(XmlTag xmlTag) {
        for (XmlTag childTag : xmlTag.findSubTags("chart:property")) {
            PivotTableInclusionProperty value = new PivotTableInclusionProperty();
            value.fromXml(childTag);
            getChildren().add(value);
        }
    }
}
