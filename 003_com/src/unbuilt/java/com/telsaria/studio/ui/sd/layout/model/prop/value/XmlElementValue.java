/*
 * Keeps an XML element as one serialized string under the "xml" property. When writing XML, parses
 * that string and appends a deep copy of its root to the target element.
 */
package com.telsaria.studio.ui.sd.layout.model.prop.value;

import com.telsaria.studio.common.XmlHelper;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.sd.layout.model.baseprop.PropertyValue;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class XmlElementValue extends ValueModel {

    @Override
    protected void readChildren(Element element) {
        // не загружаем вложенные элементы
    }

    @Override
    public void fromXml(Element element) {
        String xml = XmlHelper.toXmlString(element, null);
        getProperties().put("xml", new PropertyValue(xml));
    }

    @Override
    public void toXml(Element element, App app) {
        PropertyValue p = (PropertyValue) getProperties().get("xml");
        // Nothing is written when the property is missing or its value is not a String.
        if (p != null && p.getValue() instanceof String) {

            Document xml = XmlHelper.parseDocument((String) p.getValue(), false);
            Element n = xml.getDocumentElement();

            // The parsed root belongs to a different Document, so it must be imported before it
            // can be appended.
            element.appendChild(element.getOwnerDocument().importNode(n, true));
        }
    }
}
