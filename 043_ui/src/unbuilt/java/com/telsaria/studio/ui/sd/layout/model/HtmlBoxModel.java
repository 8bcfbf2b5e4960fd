/*
 * Model for an HTML box that reads like any component model. When the width attribute is missing
 * or empty, it sets the full-width property to SizeValue.SIZE_100.
 */
package com.telsaria.studio.ui.sd.layout.model;

import com.google.common.base.Strings;
import com.telsaria.studio.ui.sd.layout.ComponentModelFactory;
import com.telsaria.studio.ui.sd.layout.gui.impl.HtmlBox;
import com.telsaria.studio.ui.sd.layout.model.prop.value.SizeValue;
import com.intellij.psi.xml.XmlTag;

@ForComponent(classes = HtmlBox.class, name = "htmlBox")
public class HtmlBoxModel extends ComponentModel {

    @Override
    public void fromXml(XmlTag xmlTag, ComponentModelFactory factory) {
        super.fromXml(xmlTag, factory);

        String width = Strings.emptyToNull(xmlTag.getAttributeValue("width"));
        if (width == null) {
            GuiComponentProperties.WIDTH_FULL.setInModel(this, SizeValue.SIZE_100);
        }
    }
}
