/*
 * Model for tab sheets that reads the XML as usual and stores SIZE_100 as the width when the width
 * attribute is missing or empty.
 */
package com.telsaria.studio.ui.sd.layout.model;

import com.google.common.base.Strings;
import com.telsaria.studio.ui.sd.layout.ComponentModelFactory;
import com.telsaria.studio.ui.sd.layout.gui.impl.TabSheet;
import com.telsaria.studio.ui.sd.layout.model.prop.value.SizeValue;
import com.intellij.psi.xml.XmlTag;

import java.util.Set;

@ForComponent(classes = TabSheet.class, name = "tabSheet")
public class TabSheetModel extends ComponentModel {

    @Override
    public void fromXml(XmlTag rootTag, ComponentModelFactory factory, Set<String> tags) {
        super.fromXml(rootTag, factory, tags);

        // emptyToNull makes width="" count as missing, so it also gets the default.
        if (Strings.emptyToNull(rootTag.getAttributeValue("width")) == null) {
            GuiComponentProperties.WIDTH.setInModel(this, SizeValue.SIZE_100);
        }
    }
}
