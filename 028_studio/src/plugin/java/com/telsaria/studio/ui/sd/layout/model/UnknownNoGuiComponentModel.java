/*
 * Model for an unknown element that has no visual part, kept as raw XML text under the XML_NO_GUI
 * property. Reading stores that text instead of building child models. Writing parses the text
 * back into a tag under the parent and applies every other property to it, but unlike the GUI
 * variant it sets no id and no index attribute.
 */
package com.telsaria.studio.ui.sd.layout.model;

import com.telsaria.studio.ui.sd.layout.ComponentModelFactory;
import com.telsaria.studio.ui.sd.layout.gui.impl.UnknownNoGuiComponent;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.baseprop.PropertyValue;
import com.intellij.psi.XmlElementFactory;
import com.intellij.psi.xml.XmlTag;

import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

@ForComponent(classes = UnknownNoGuiComponent.class, name = "unknown")
public class UnknownNoGuiComponentModel extends ComponentModel {

    @Override
    protected void createChildrenFromXml(XmlTag rootTag, ComponentModelFactory factory, Set<String> tags, List<String> nanmeLevel) {
        // The whole element is held as one string; children are never turned into models.
        ComponentProperty property = GuiComponentProperties.XML_NO_GUI;
        String xml = (String) property.fromXml(rootTag);
        // With a null result nothing is stored, leaving _toXml no text to rebuild from.
        if (xml != null) {
            properties.put(property, new PropertyValue(xml));
        }
    }

    @Override
    @NotNull
    protected XmlTag _toXml(XmlTag parentTag) {
        String xml = getStringProperty(GuiComponentProperties.XML_NO_GUI);
        XmlTag templateTag = XmlElementFactory.getInstance(parentTag.getProject())
                .createTagFromText(xml);
        XmlTag xmlTag = parentTag.addSubTag(templateTag, false);
        // XML_NO_GUI is skipped since its text already became the tag.
        for (ComponentProperty property : getOrderedPropertyKeys()) {
            if (property != GuiComponentProperties.XML_NO_GUI) {
                propertyToXml(xmlTag, property);
            }
        }

        return xmlTag;
    }
}
