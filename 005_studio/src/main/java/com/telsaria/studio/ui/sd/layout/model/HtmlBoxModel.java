/*
 * Reads an HTML box like any other component, then sets the width to the full-size default when
 * the width attribute is missing.
 */
package com.telsaria.studio.ui.sd.layout.model;

import com.google.common.base.Strings;
import com.telsaria.studio.ui.sd.layout.ComponentModelFactory;
import com.telsaria.studio.ui.sd.layout.model.prop.value.SizeValue;

import java.util.Set;

import org.w3c.dom.Element;

@ForComponent(classes = com.telsaria.studio.ui.sd.layout.gui.impl.HtmlBox.class, name = "htmlBox")
public class HtmlBoxModel extends ComponentModel {

    @Override
    public void fromXml(Element element, ComponentModelFactory factory, Set<String> componentIds) {
        super.fromXml(element, factory, componentIds);
        // emptyToNull makes width="" count as missing, so only a non-empty width attribute keeps
        // the default from being applied.
        String widthStr = Strings.emptyToNull(element.getAttribute("width"));
        if (widthStr == null) {
            GuiComponentProperties.WIDTH.setInModel(this, SizeValue.SIZE_100);
        }
    }
}
