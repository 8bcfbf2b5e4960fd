/*
 * Model for a filter component. Its nested content is not turned into child models but kept as raw
 * XML in one property. Writing emits the other properties as attributes plus the index attribute.
 * Reading falls back to the full-width property when no width attribute is given.
 */
package com.telsaria.studio.ui.sd.layout.model;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.util.CubaXmlUtil;
import com.telsaria.studio.ui.sd.layout.ComponentModelFactory;
import com.telsaria.studio.ui.sd.layout.gui.impl.Filter;
import com.telsaria.studio.ui.sd.layout.model.baseprop.PropertyValue;
import com.telsaria.studio.ui.sd.layout.model.prop.value.SizeValue;
import com.intellij.psi.xml.XmlTag;

import java.util.List;

import org.jetbrains.annotations.NotNull;

@ForComponent(classes = Filter.class, name = "filter")
public class FilterModel extends ComponentModel {

    @Override
    protected void createChildrenFromXml(XmlTag xmlTag, ComponentModelFactory factory, List<String> xmlns) {
        // the filter content is kept as raw XML in a single property
        String  propsXml = (String) GuiComponentProperties.FILTER_PROPERTIES_XML.fromXml(xmlTag);
        // When there is no content, no entry is stored at all, rather than an entry holding null.
        if (propsXml != null)
            properties.put(GuiComponentProperties.FILTER_PROPERTIES_XML, new PropertyValue(propsXml));
    }

    @Override
    protected @NotNull XmlTag _toXml(XmlTag parentTag) {
        XmlTag xmlTag = CubaXmlUtil.addSubTag(parentTag, getXmlName());
        if (!Strings.isNullOrEmpty(componentId))
            xmlTag.setAttribute("id", componentId);
        processPropertiesAndChildren(xmlTag);
        addIndexAttribute(xmlTag);
        return xmlTag;
    }

    @Override
    public void processPropertiesAndChildren(XmlTag xmlTag) {
        // The raw XML property is never passed to propertyToXml, and no child models are written
        // from here.
        getOrderedPropertyKeys().forEach(property -> {
            if (property != GuiComponentProperties.FILTER_PROPERTIES_XML)
                propertyToXml(xmlTag, property);
        });
    }

    @Override
    public void fromXml(XmlTag xmlTag, ComponentModelFactory factory) {
        super.fromXml(xmlTag, factory);

        // Only a missing or empty width attribute triggers the default, so an explicit width from
        // the XML is kept.
        boolean noWidth = Strings.isNullOrEmpty(xmlTag.getAttributeValue("width"));
        if (noWidth) {
            GuiComponentProperties.WIDTH_FULL.setInModel(this, SizeValue.SIZE_100);
        }
    }

}
