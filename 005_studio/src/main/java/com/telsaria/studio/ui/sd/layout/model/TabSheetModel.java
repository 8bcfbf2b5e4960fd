/*
 * Model for the tab sheet, registered as "tabSheet"; once the inherited XML load is done, a
 * missing or empty width attribute sets the width property to SizeValue.SIZE_100.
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
    public void fromXml(Element element, ComponentModelFactory factory, Set<String> componentIds) {
        super.fromXml(element, factory, componentIds);

        // An absent attribute comes back from getAttribute as an empty string, which emptyToNull
        // turns into null alongside a truly empty value.
        String widthStr = Strings.emptyToNull(element.getAttribute("width"));

        if (widthStr == null) {
            GuiComponentProperties.WIDTH.setInModel(this, SizeValue.SIZE_100);
        }
    }
}
