/*
 * Keeps an arbitrary XML element verbatim: fromXml serializes the whole element, children
 * included, into a string under the "xml" property, and toXml parses that string and appends a
 * deep copy of its root to the parent. Attributes and children are not split into the model, and
 * toXml does not check the inheritance state.
 */
package com.telsaria.studio.ui.sd.layout.model.prop.value;

import com.telsaria.studio.common.StudioXml;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.sd.layout.model.baseprop.PropertyValue;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class XmlElementValue extends ValueModel {

    @Override
    protected void readChildren(Element element) {
        //don't process children here
    }

    @Override
    public void fromXml(Element element) {
        String xmlContent = StudioXml.print(element, null);
        getProperties().put("xml", new PropertyValue(xmlContent));
    }

    @Override
    public void toXml(Element parentEl, App app) {
        PropertyValue xmlProperty = getProperties().get("xml");
        if (xmlProperty != null && xmlProperty.getValue() instanceof String) {
            String xmlContent = (String) xmlProperty.getValue();
            // importNode with deep true copies the parsed root and its subtree into parentEl's
            // document, since DOM forbids appending a node owned by another document.
            Element element = StudioXml.parse(xmlContent, false).getDocumentElement();

            //import element to document
            Node importedNode = parentEl.getOwnerDocument().importNode(element, true);
            parentEl.appendChild(importedNode);
        }
    }
}
