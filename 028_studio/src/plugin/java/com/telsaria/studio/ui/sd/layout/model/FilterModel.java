/*
 * Model for the filter tag that keeps the tag's nested XML as one string property instead of
 * building child models from it. createChildrenFromXml stores that string as
 * FILTER_PROPERTIES_XML, and processPropertiesAndChildren skips it when writing ordinary
 * properties. _toXml adds the tag under the parent, sets the id only when one exists and appends
 * the index attribute last. fromXml gives the filter a 100% width when the width attribute is
 * missing or empty.
 */
package com.telsaria.studio.ui.sd.layout.model;

import com.google.common.base.Strings;
import com.telsaria.studio.ui.sd.layout.ComponentModelFactory;
import com.telsaria.studio.ui.sd.layout.gui.impl.Filter;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.baseprop.PropertyValue;
import com.telsaria.studio.ui.sd.layout.model.prop.value.SizeValue;
import com.telsaria.studio.ui.util.CubaXmlUtil;
import com.intellij.psi.xml.XmlTag;

import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * Model class for <b>filter</b> xml-tag
 */
@ForComponent(classes = Filter.class, name = "filter")
public class FilterModel extends ComponentModel {

    @Override
    protected void createChildrenFromXml(XmlTag componentTag, ComponentModelFactory factory, Set<String> gids, List<String> undefinedGivenComponents) {
        // The cast assumes this property reads a String from the tag; when it reads null, nothing
        // is stored.
        ComponentProperty prop = GuiComponentProperties.FILTER_PROPERTIES_XML;
        Object propValue = prop.fromXml(componentTag);
        if (propValue != null) {
            properties.put(prop, new PropertyValue((String)propValue));
        }
    }

    @NotNull
    @Override
    protected XmlTag _toXml(XmlTag parentXml) {
        XmlTag xml = CubaXmlUtil.addSubTag(parentXml, getXmlName());
        if (!Strings.isNullOrEmpty(componentId))
            xml.setAttribute("id", componentId);
        processPropertiesAndChildren(xml);
        addIndexAttribute(xml);
        return xml;
    }

    @Override
    public void processPropertiesAndChildren(XmlTag xml) {
        for (ComponentProperty prop : getOrderedPropertyKeys()) {
            // The stored filter XML is not passed to propertyToXml like other properties.
            if (prop == GuiComponentProperties.FILTER_PROPERTIES_XML)
                continue;
            propertyToXml(xml, prop);
        }
    }

    @Override
    public void fromXml(XmlTag xml, ComponentModelFactory factory, Set<String> gids) {
        super.fromXml(xml, factory, gids);
        // This runs after super.fromXml has read the attributes, so an explicit width stays and
        // only a missing or empty one becomes 100%.
        if (Strings.isNullOrEmpty(xml.getAttributeValue("width")))
            GuiComponentProperties.WIDTH.setInModel(this, SizeValue.SIZE_100);
    }
}
