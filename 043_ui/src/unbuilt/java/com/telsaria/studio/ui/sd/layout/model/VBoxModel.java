/*
 * After the base load, a vbox model whose XML has no width gets a width of SIZE_100.
 */
package com.telsaria.studio.ui.sd.layout.model;

import com.google.common.base.Strings;
import com.telsaria.studio.ui.sd.layout.ComponentModelFactory;
import com.telsaria.studio.ui.sd.layout.gui.impl.VBox;
import com.telsaria.studio.ui.sd.layout.model.prop.value.SizeValue;
import com.intellij.psi.xml.XmlTag;

@ForComponent(
    classes = {VBox.class},
    name = "vbox"
)
public class VBoxModel extends ComponentModel {

    @Override
    public void fromXml(XmlTag tag, ComponentModelFactory factory) {
        super.fromXml(tag, factory);

        // Unlike the full-width defaults in the other models, this sets the WIDTH property itself;
        // a missing and an empty attribute both trigger it.
        if (Strings.emptyToNull(tag.getAttributeValue("width")) == null) {
            GuiComponentProperties.WIDTH.setInModel(this, SizeValue.SIZE_100);
        }
    }
}
