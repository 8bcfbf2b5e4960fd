/*
 * Model for the runtime properties frame, registered as "runtimeProperties"; once the inherited
 * XML load has run, a missing width is filled in with SizeValue.SIZE_100.
 */
package com.telsaria.studio.ui.sd.layout.model;

import com.google.common.base.Strings;
import com.telsaria.studio.ui.sd.layout.ComponentModelFactory;
import com.telsaria.studio.ui.sd.layout.gui.impl.RuntimePropertiesFrame;
import com.telsaria.studio.ui.sd.layout.model.prop.value.SizeValue;

import java.util.Set;

import org.w3c.dom.Element;

@ForComponent(classes = RuntimePropertiesFrame.class, name = "runtimeProperties")
public class RuntimePropertiesFrameModel extends ComponentModel {

    @Override
    public void fromXml(Element element, ComponentModelFactory factory, Set<String> componentIds) {
        super.fromXml(element, factory, componentIds);

        // DOM getAttribute returns an empty string for an absent attribute, so emptyToNull lets
        // one null check cover both a missing and an explicitly empty width.
        String widthStr = Strings.emptyToNull(element.getAttribute("width"));

        if (widthStr == null) {
            GuiComponentProperties.WIDTH.setInModel(this, SizeValue.SIZE_100);
        }
    }
}
