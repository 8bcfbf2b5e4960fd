/*
 * Reads an accordion from layout XML the same way as any component. When the element has no width
 * attribute, it then sets the WIDTH property to SizeValue.SIZE_100.
 */
package com.telsaria.studio.ui.sd.layout.model;

import com.google.common.base.Strings;
import com.telsaria.studio.ui.sd.layout.ComponentModelFactory;
import com.telsaria.studio.ui.sd.layout.gui.impl.Accordion;
import com.telsaria.studio.ui.sd.layout.model.prop.value.SizeValue;

import java.util.Set;

import org.w3c.dom.Element;

@ForComponent(classes = Accordion.class,
       name = "accordion")
public class AccordionModel extends ComponentModel {

    @Override
    public void fromXml(Element element, ComponentModelFactory factory, Set<String> componentIds) {
        super.fromXml(element, factory, componentIds);

        // DOM getAttribute returns an empty string rather than null for a missing attribute, so
        // this check covers both a missing width and a blank one.
        if(Strings.isNullOrEmpty(element.getAttribute("width"))){
            GuiComponentProperties.WIDTH.setInModel(this, SizeValue.SIZE_100);
        }
    }
}
