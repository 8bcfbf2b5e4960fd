/*
 * Acts as a nameless container of RelatedEntitiesProperty items.
 */
package com.telsaria.studio.ui.sd.layout.model.prop.value;

import java.util.List;

import net.sf.practicalxml.DomUtil;

import org.w3c.dom.Element;

public class RelatedEntitiesProperties extends ValueModel {

    public RelatedEntitiesProperties() {
        // A null xmlName makes ValueModel skip this object's own attributes and write its children
        // straight into the parent element, so the wrapper leaves no element of its own in the
        // output.
        xmlName = null;
    }

    @Override
    protected void readChildren(Element element) {
        List<Element> children = DomUtil.getChildren(element, "property");
        for (Element child : children) {
            RelatedEntitiesProperty prop = new RelatedEntitiesProperty();
            prop.fromXml(child);
            getChildren().add(prop);
        }
    }
}
