/*
 * Loads a runtime properties frame model like any other component, then gives it full width when
 * its XML has no width.
 */
package com.telsaria.studio.ui.sd.layout.model;

import com.google.common.base.Strings;
import com.telsaria.studio.ui.sd.layout.ComponentModelFactory;
import com.telsaria.studio.ui.sd.layout.gui.impl.RuntimePropertiesFrame;
import com.telsaria.studio.ui.sd.layout.model.prop.value.SizeValue;
import com.intellij.psi.xml.XmlTag;

@ForComponent(
        classes = {RuntimePropertiesFrame.class},
        name = "runtimeProperties"
)
public class RuntimePropertiesFrameModel extends ComponentModel {
    @Override
    public void fromXml(XmlTag tag, ComponentModelFactory factory) {
        super.fromXml(tag, factory);

        // A missing and an empty width attribute both count as absent. Because this runs after the
        // base load, an explicit width is left as it is.
        if (Strings.emptyToNull(tag.getAttributeValue("width")) == null) {
            GuiComponentProperties.WIDTH_FULL.setInModel(this, SizeValue.SIZE_100);
        }
    }
}
