/*
 * Keeps an unrecognised component as raw XML. On reading, child parsing is replaced by storing the
 * tag's XML property text. On writing, that text is parsed back into a tag under the parent, then
 * the id and the other ordered properties are reapplied and an index attribute is added.
 */
package com.telsaria.studio.ui.sd.layout.model;

import com.google.common.base.Strings;
import com.telsaria.studio.ui.sd.layout.ComponentModelFactory;
import com.telsaria.studio.ui.sd.layout.gui.impl.UnknownComponent;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.baseprop.PropertyValue;
import com.intellij.openapi.project.Project;
import com.intellij.psi.XmlElementFactory;
import com.intellij.psi.xml.XmlTag;

import java.util.List;

import org.jetbrains.annotations.NotNull;

@ForComponent(
        classes = {UnknownComponent.class},
        name = "unknown"
)
public class UnknownComponentModel extends ComponentModel {

    @Override
    public String getXmlName() {
        return super.getXmlName();
    }

    @Override
    protected void createChildrenFromXml(XmlTag xmlComponent, ComponentModelFactory factory, List<String> includes) {
        ComponentProperty property = GuiComponentProperties.XML;
        // When the XML property yields null, nothing is stored; children are never built as
        // separate models.
        String o = (String) property.fromXml(xmlComponent);
        if (o != null) {
            properties.put(property, new PropertyValue(o));
        }
    }

    @NotNull
    @Override
    protected XmlTag _toXml(XmlTag parentTag) {
        String rawXml = getStringProperty(GuiComponentProperties.XML);
        Project project = parentTag.getProject();
        // The stored text is parsed in the parent tag's project, and later attributes go on the
        // tag returned by addSubTag, not on the parsed one.
        XmlTag tagFromText = XmlElementFactory.getInstance(project).createTagFromText(rawXml);
        XmlTag result = parentTag.addSubTag(tagFromText, false);
        // A null or empty componentId leaves whatever id the raw XML already held.
        if (!Strings.isNullOrEmpty(componentId)) {
            result.setAttribute("id", componentId);
        }
        for (ComponentProperty key : getOrderedPropertyKeys()) {
            // The XML property is skipped because its content already forms the tag itself.
            if (key == GuiComponentProperties.XML) {
                continue; // xml successfully loaded from raw
            }
            propertyToXml(result, key);
        }
        addIndexAttribute(result);
        return result;
    }
}
