/*
 * Layout-model node for the accordion element: it is parsed by the shared ComponentModel logic and
 * then given a default width.
 */
package com.telsaria.studio.ui.sd.layout.model;

import com.google.common.base.Strings;
import com.telsaria.studio.ui.sd.layout.ComponentModelFactory;
import com.telsaria.studio.ui.sd.layout.gui.impl.Accordion;
import com.telsaria.studio.ui.sd.layout.model.prop.value.SizeValue;

import java.util.Set;

import org.w3c.dom.Element;

@ForComponent(classes = Accordion.class, name = "accordion")
public class AccordionModel extends ComponentModel {
    @Override
    public void fromXml(Element element, ComponentModelFactory modelFactory, Set<String> componentIds) {
        super.fromXml(element, modelFactory, componentIds);

        String widthStr = element.getAttribute("width");
        // getAttribute returns an empty string when the attribute is absent, so a missing width
        // and an empty width both fall back to SIZE_100.
        if (Strings.isNullOrEmpty(widthStr)) {
            GuiComponentProperties.WIDTH.setInModel(this, SizeValue.SIZE_100);
        }
    }
}
