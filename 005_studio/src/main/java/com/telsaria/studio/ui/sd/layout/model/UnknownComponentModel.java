/*
 * Keeps an unrecognized component as raw XML text in the XML property rather than as child models.
 * Loading replaces child creation with reading that one property from the element. Saving parses
 * the stored text, imports the resulting element into the target document, and then layers the id,
 * every other property and the index attribute onto that copy.
 */
package com.telsaria.studio.ui.sd.layout.model;

import com.google.common.base.Strings;
import com.telsaria.studio.common.StudioXml;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.sd.layout.ComponentModelFactory;
import com.telsaria.studio.ui.sd.layout.gui.impl.UnknownComponent;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.baseprop.PropertyValue;

import java.util.List;
import java.util.Set;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

@ForComponent(classes = UnknownComponent.class, name = "unknown")
public class UnknownComponentModel extends ComponentModel {


    @Override
    public String getXmlName() {
        return super.getXmlName();
    }

    @Override
    protected void createChildrenFromXml(Element element, ComponentModelFactory factory, Set<String> componentIds,
                                         List<String> tagsUsedByProperties) {

        // Child elements are not turned into models here; the XML property value, when non-null,
        // is the only thing taken from them.
        ComponentProperty property = GuiComponentProperties.XML;
        String value = (String) property.fromXml(element);
        if (value != null) {
            properties.put(property, new PropertyValue(value));
        }
    }

    @Override
    protected Element _toXml(Element parentEl, App app) {
        String xml = getStringProperty(GuiComponentProperties.XML);

        Element element = StudioXml.parse(xml, false).getDocumentElement();

        // A node parsed into a separate document cannot be appended directly, so importNode with
        // deep set to true copies the element and its whole subtree into the parent's document
        // first.
        Node importedNode = parentEl.getOwnerDocument().importNode(element, true);
        Element result = (Element) parentEl.appendChild(importedNode);

        // The id attribute is set only for a non-empty component id, replacing any id present in
        // the stored XML.
        if (!Strings.isNullOrEmpty(componentId)) {
            result.setAttribute("id", componentId);
        }

        for (ComponentProperty property : properties.keySet()) {
            // XML is skipped because its content already forms the element itself; writing it
            // again as a property would duplicate it.
            if (property != GuiComponentProperties.XML) {
                property.toXml(result, properties.get(property), this, app);
            }
        }
        addIndexAttribute(result, app);

        return result;
    }
}
