/*
 * Reads an accordion from XML like any other component, but makes it full width (100%) when the
 * tag has no width of its own.
 */
package com.telsaria.studio.ui.sd.layout.model;

import com.google.common.base.Strings;
import com.telsaria.studio.ui.sd.layout.ComponentModelFactory;
import com.telsaria.studio.ui.sd.layout.gui.impl.Accordion;
import com.telsaria.studio.ui.sd.layout.model.prop.value.SizeValue;
import com.intellij.psi.xml.XmlTag;

@ForComponent(classes = Accordion.class, name = "accordion")
public class AccordionModel extends ComponentModel {

    @Override
    public void fromXml(XmlTag tag, ComponentModelFactory factory) {
        super.fromXml(tag, factory);
        // A missing attribute and an empty width="" are both treated as no width, so in both cases
        // the 100% default is stored in the model.
        if (Strings.isNullOrEmpty(tag.getAttributeValue("width"))) {
            GuiComponentProperties.WIDTH_FULL.setInModel(this, SizeValue.SIZE_100);
        }
    }
}
