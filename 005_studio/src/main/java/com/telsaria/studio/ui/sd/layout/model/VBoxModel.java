/*
 * Model for the vertical box, registered as "vbox"; after the inherited XML load, an element whose
 * width attribute is missing or empty gets width SizeValue.SIZE_100.
 */
package com.telsaria.studio.ui.sd.layout.model;

import com.google.common.base.Strings;
import com.telsaria.studio.ui.sd.layout.ComponentModelFactory;
import com.telsaria.studio.ui.sd.layout.gui.impl.VBox;
import com.telsaria.studio.ui.sd.layout.model.prop.value.SizeValue;

import java.util.Set;

import org.w3c.dom.Element;

@ForComponent(classes = VBox.class, name = "vbox")
public class VBoxModel extends ComponentModel {

    @Override
    public void fromXml(Element element, ComponentModelFactory factory, Set<String> componentIds) {
        super.fromXml(element, factory, componentIds);

        String widthStr = Strings.emptyToNull(element.getAttribute("width"));

        // A width given in the element bypasses the default, so only boxes saved without one are
        // widened.
        if (widthStr == null) {
            GuiComponentProperties.WIDTH.setInModel(this, SizeValue.SIZE_100);
        }
    }
}
