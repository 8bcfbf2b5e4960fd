/*
 * Model for Filter components under the XML name filter that reads FILTER_PROPERTIES_XML from the
 * element instead of building child models. On write, _toXml appends an element without a
 * namespace and writes the id, every property except FILTER_PROPERTIES_XML, and ext:index, with no
 * children.
 */
package com.telsaria.studio.ui.sd.layout.model;

import com.google.common.base.Strings;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.sd.layout.ComponentModelFactory;
import com.telsaria.studio.ui.sd.layout.gui.impl.Filter;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.baseprop.PropertyValue;

import java.util.List;
import java.util.Set;

import net.sf.practicalxml.DomUtil;

import org.w3c.dom.Element;

@ForComponent(classes = { Filter.class }, name = "filter")
public class FilterModel extends ComponentModel {
    @Override
    protected void createChildrenFromXml(Element xml, ComponentModelFactory factory,
                                         Set<String> existingIds, List<String> handledTags) {
        ComponentProperty property = GuiComponentProperties.FILTER_PROPERTIES_XML;
        String val = (String) property.fromXml(xml);
        if (val != null) {
            properties.put(property, new PropertyValue(val));
        }
    }

    @Override
    protected Element _toXml(Element parent, App app) {
        // Uses the plain appendChild, so no namespace or prefix from the annotation is applied to
        // this element.
        Element element = DomUtil.appendChild(parent, getXmlName());
        if (!Strings.isNullOrEmpty(componentId)) {
            element.setAttribute("id", componentId);
        }

        for (ComponentProperty p : properties.keySet()) {
            if (p != GuiComponentProperties.FILTER_PROPERTIES_XML) {
                p.toXml(element, properties.get(p), this, app);
            }
        }
        addIndexAttribute(element, app);
        return element;
    }

}
