/*
 * Model for an element the designer has no specific model for, stored as raw XML text so it can be
 * written back as it was read. Reading keeps that text in the XML property instead of building
 * child models. Writing rebuilds the tag from the text, then adds the id, the remaining properties
 * and the index attribute.
 */
package com.telsaria.studio.ui.sd.layout.model;

import com.google.common.base.Strings;
import com.telsaria.studio.ui.sd.layout.ComponentModelFactory;
import com.telsaria.studio.ui.sd.layout.gui.impl.UnknownComponent;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.baseprop.PropertyValue;
import com.intellij.psi.XmlElementFactory;
import com.intellij.psi.xml.XmlTag;

import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

@ForComponent(classes = UnknownComponent.class, name = "unknown")
public class UnknownComponentModel extends ComponentModel {

    @Override
    public String getXmlName() {
        return super.getXmlName();
    }

    @Override
    protected void createChildrenFromXml(XmlTag rootTag, ComponentModelFactory factory, Set<String> tags, List<String> nanmeLevel) {
        // Child models are never created here; the whole element is kept as one string under the
        // XML property.
        ComponentProperty property = GuiComponentProperties.XML;
        String xml = (String) property.fromXml(rootTag);
        // If the property yields null, nothing is stored and _toXml would later have no text to
        // parse.
        if (xml != null) {
            properties.put(property, new PropertyValue(xml));
        }
    }

    @Override
    @NotNull
    protected XmlTag _toXml(XmlTag parentTag) {
        String xml = getStringProperty(GuiComponentProperties.XML);
        // The stored text is parsed into a standalone tag, which addSubTag then inserts under the
        // parent.
        XmlTag templateTag = XmlElementFactory.getInstance(parentTag.getProject())
                .createTagFromText(xml);
        XmlTag xmlTag = parentTag.addSubTag(templateTag, false);
        // The id attribute is set only for a non-empty componentId, so an empty id never
        // overwrites one kept in the text.
        if (!Strings.isNullOrEmpty(componentId)) {
            xmlTag.setAttribute("id", componentId);
        }

        for (ComponentProperty property : getOrderedPropertyKeys()) {
            // The XML property is skipped because its content already forms the tag itself.
            if (property != GuiComponentProperties.XML) {
                propertyToXml(xmlTag, property);
            }
        }

        addIndexAttribute(xmlTag);
        return xmlTag;
    }
}
