/*
 * Loads a tab sheet through the base class, then sets its width to SIZE_100 when the element has
 * no width or an empty one. An explicit value is left untouched.
 */
package com.telsaria.studio.ui.sd.layout.model;

import com.google.common.base.Strings;
import com.telsaria.studio.ui.sd.layout.ComponentModelFactory;
import com.telsaria.studio.ui.sd.layout.gui.impl.TabSheet;
import com.telsaria.studio.ui.sd.layout.model.prop.value.SizeValue;

import java.util.Set;

import org.w3c.dom.Element;

@ForComponent(classes = TabSheet.class, name = "tabSheet")
public class TabSheetModel extends ComponentModel {

    @Override
    public void fromXml(Element element, ComponentModelFactory factory, Set<String> partFileNames) {
        super.fromXml(element, factory, partFileNames);

        if (Strings.emptyToNull(element.getAttribute("width")) == null)
            GuiComponentProperties.WIDTH.setInModel(this, SizeValue.SIZE_100);
    }
}
