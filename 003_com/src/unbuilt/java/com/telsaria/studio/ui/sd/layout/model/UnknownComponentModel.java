/*
 * Keeps a component the layout does not model as its raw XML text. Instead of building child
 * models, createChildrenFromXml stores the element's XML property. _toXml parses that text back,
 * imports the tree into the target document, and layers the id, the other properties and the index
 * attribute on top.
 */
package com.telsaria.studio.ui.sd.layout.model;

import com.google.common.base.Strings;
import com.telsaria.studio.common.R;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.sd.layout.ComponentModelFactory;
import com.telsaria.studio.ui.sd.layout.gui.impl.UnknownComponent;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.baseprop.PropertyValue;

import java.util.List;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

@ForComponent(classes = UnknownComponent.class, name = "unknown")
public class UnknownComponentModel extends ComponentModel {

    @Override
    public String getXmlName() {
        return super.getXmlName();
    }

    @Override
    protected void createChildrenFromXml(Element element, ComponentModelFactory factory, Set<String> partFileNames, List<String> filePaths) {
        Element domElement = element;
        ComponentProperty xmlProperty = GuiComponentProperties.XML;
        String xml = (String) xmlProperty.fromXml(domElement);
        // The property is stored only when the element yields XML text.
        if (xml != null) {
            properties.put(xmlProperty, new PropertyValue(xml));
        }
    }

    @Override
    protected Element _toXml(Element parent, App app) {
        String xml = getStringProperty(GuiComponentProperties.XML);
        Document doc = R.parseXml(xml, false);
        Element root = doc.getDocumentElement();
        // The deep import is required because the parsed nodes belong to another Document, and DOM
        // rejects appending a node from a foreign document.
        Element xmlElement = (Element) parent.appendChild(parent.getOwnerDocument().importNode(root, true));
        if (!Strings.isNullOrEmpty(componentId))
            xmlElement.setAttribute("id", componentId);
        // The XML property is skipped so the raw text is not written a second time.
        for (ComponentProperty prop : properties.keySet()) {
            if (prop != GuiComponentProperties.XML)
                prop.toXml(xmlElement, properties.get(prop), this, app);
        }
        addIndexAttribute(xmlElement, app);
        return xmlElement;
    }
}
