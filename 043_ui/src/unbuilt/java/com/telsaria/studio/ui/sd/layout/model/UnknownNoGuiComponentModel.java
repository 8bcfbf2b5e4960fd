/*
 * Holds a component as raw XML text in the XML_NO_GUI property. Reading stores that text instead
 * of building child models. Writing parses the text into a sub-tag of the parent and reapplies the
 * remaining ordered properties, without setting an id or an index attribute.
 */
package com.telsaria.studio.ui.sd.layout.model;

import com.telsaria.studio.ui.sd.layout.ComponentModelFactory;
import com.telsaria.studio.ui.sd.layout.gui.impl.UnknownNoGuiComponent;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.baseprop.PropertyValue;
import com.intellij.openapi.project.Project;
import com.intellij.psi.XmlElementFactory;
import com.intellij.psi.xml.XmlTag;

import java.util.List;

import org.jetbrains.annotations.NotNull;

@ForComponent(
        classes = {UnknownNoGuiComponent.class},
        name = "unknown"
)
public class UnknownNoGuiComponentModel extends ComponentModel {

    @Override
    protected void createChildrenFromXml(XmlTag xmlComponent, ComponentModelFactory factory, List<String> includes) {
        ComponentProperty property = GuiComponentProperties.XML_NO_GUI;
        // A null result stores nothing, and no child models are created either way.
        String o = (String) property.fromXml(xmlComponent);
        if (o != null) {
            properties.put(property, new PropertyValue(o));
        }
    }

    @NotNull
    @Override
    protected XmlTag _toXml(XmlTag parentTag) {
        String rawXml = getStringProperty(GuiComponentProperties.XML_NO_GUI);
        Project project = parentTag.getProject();
        // The raw text is parsed in the parent's project; the tag returned by addSubTag is the one
        // that later receives properties.
        XmlTag tagFromText = XmlElementFactory.getInstance(project).createTagFromText(rawXml);
        XmlTag result = parentTag.addSubTag(tagFromText, false);
        for (ComponentProperty key : getOrderedPropertyKeys()) {
            // The raw-XML property is skipped since its content already forms the tag.
            if (key == GuiComponentProperties.XML_NO_GUI) { // xml_no_gui already loaded from raw
                continue;
            }
            propertyToXml(result, key);
        }
        return result;
    }
}
