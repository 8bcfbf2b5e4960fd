/*
 * Keeps an arbitrary element as its raw XML text and rebuilds it as a sub-tag of the given tag on
 * write. No attributes or children are modeled.
 */
package com.telsaria.studio.ui.sd.layout.model.prop.value;

import com.telsaria.studio.ui.sd.layout.model.baseprop.PropertyValue;
import com.intellij.psi.XmlElementFactory;
import com.intellij.psi.xml.XmlTag;

public class XmlElementValue extends ValueModel {
    @Override
    protected void readChildren(XmlTag xmlTag) {

    }

    @Override
    public void fromXml(XmlTag xmlTag) {
        // keeps the whole element as raw text
        getProperties().put("xml", new PropertyValue(xmlTag.getText()));
    }

    @Override
    public void toXml(XmlTag xmlTag) {
        // Nothing is written when no xml text was stored or when it is not a string; inheritance
        // state is not checked here.
        PropertyValue propertyValue =  getProperties().get("xml");
        if(propertyValue != null && propertyValue.getValue() instanceof String) {
            String xml = (String) propertyValue.getValue();
            xmlTag.addSubTag(XmlElementFactory.getInstance(xmlTag.getProject()).createTagFromText(xml), false);
        }

    }
}
