/*
 * Reads each property sub-element into a RelatedEntitiesProperty child. With no tag name of its
 * own, it reads no attributes, and its children are later written straight into the enclosing tag.
 */
package com.telsaria.studio.ui.sd.layout.model.prop.value;

import com.intellij.psi.xml.XmlTag;

public class RelatedEntitiesProperties extends ValueModel {

    public RelatedEntitiesProperties() {
        this.xmlName = null;
    }
    @Override
    protected void readChildren(XmlTag xmlTag) {
        for (XmlTag child : xmlTag.findSubTags("property")) {
            RelatedEntitiesProperty property = new RelatedEntitiesProperty();
            property.fromXml(child);
            this.getChildren().add(property);
        }
    }

}
