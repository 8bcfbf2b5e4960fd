/*
 * Model for the accordion tag. After the shared parsing in ComponentModel.fromXml, it stores a
 * width of 100% when the tag's width attribute is missing or empty, so an accordion with no width
 * in the descriptor is modelled as full width.
 */
package com.telsaria.studio.ui.sd.layout.model;

import com.google.common.base.Strings;
import com.telsaria.studio.ui.sd.layout.ComponentModelFactory;
import com.telsaria.studio.ui.sd.layout.gui.impl.Accordion;
import com.telsaria.studio.ui.sd.layout.model.prop.value.SizeValue;
import com.intellij.psi.xml.XmlTag;

import java.util.Set;

@ForComponent(classes = Accordion.class, name = "accordion")
public class AccordionModel extends ComponentModel {

    @Override
    public void fromXml(XmlTag tag, ComponentModelFactory factory, Set<String> componentIds) {
        super.fromXml(tag, factory, componentIds);
        if (Strings.isNullOrEmpty(tag.getAttributeValue("width"))) {
            GuiComponentProperties.WIDTH.setInModel(this, SizeValue.SIZE_100);
        }
    }
}
