/*
 * Model for the filter component, which never builds child models. While reading, child handling
 * is replaced by one string value read through FILTER_PROPERTIES_XML. While writing, it emits an
 * unnamespaced element with the id, the other properties and ext:index, skipping
 * FILTER_PROPERTIES_XML and children. A filter read without a width attribute gets the SIZE_100
 * width.
 */
package com.telsaria.studio.ui.sd.layout.model;

import com.google.common.base.Strings;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.sd.layout.ComponentModelFactory;
import com.telsaria.studio.ui.sd.layout.gui.impl.Filter;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.baseprop.PropertyValue;
import com.telsaria.studio.ui.sd.layout.model.prop.value.SizeValue;

import java.util.List;
import java.util.Set;

import net.sf.practicalxml.DomUtil;

import org.w3c.dom.Element;

@ForComponent(classes = Filter.class, 
        name = "filter")
public class FilterModel  extends ComponentModel {

    @Override
    protected void createChildrenFromXml(Element element, ComponentModelFactory factory, Set<String> componentIds, List<String> tagsUsedByProperties) {
        ComponentProperty property = GuiComponentProperties.FILTER_PROPERTIES_XML;
        String value = (String) property.fromXml(element);
        if(value!=null){
            properties.put(property, new PropertyValue(value));
        }
    }

    @Override
    protected Element _toXml(Element parentEl, App app) {
        // Calls DomUtil directly without a namespace, so the namespace handling in
        // ComponentModel.appendChild is not used.
        Element element = DomUtil.appendChild(parentEl, getXmlName());
        if (!Strings.isNullOrEmpty(componentId)) {
            element.setAttribute("id", componentId);
        }

        for (ComponentProperty property : properties.keySet()) {
            if(property != GuiComponentProperties.FILTER_PROPERTIES_XML) {
                property.toXml(element, properties.get(property), this, app);
            }
        }

        addIndexAttribute(element, app);

        return element;
    }

    @Override
    public void fromXml(Element element, ComponentModelFactory factory, Set<String> componentIds) {
        super.fromXml(element, factory, componentIds);

        if(Strings.isNullOrEmpty(element.getAttribute("width"))){
            GuiComponentProperties.WIDTH.setInModel(this, SizeValue.SIZE_100);
        }
    }
}
