/*
 * A property item whose value is the component's own id, read from the component instead of
 * through the property; components that are not Identifiable report null.
 */
package com.telsaria.studio.intellij.ui.sd.designer.prop;

import com.telsaria.studio.intellij.ui.sd.designer.ObjectInspector;
import com.telsaria.studio.ui.sd.layout.LayoutDesigner;
import com.telsaria.studio.ui.sd.layout.gui.Identifiable;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty;
import com.vaadin.ui.Component;

import org.jetbrains.annotations.Nullable;

public class SdIdPropertyItem extends SdPropertyItem {
    public SdIdPropertyItem(ComponentProperty prop, Component control, ObjectInspector tools, LayoutDesigner designer) {
        super(prop, control, tools, designer);
    }

    @Nullable
    @Override
    public Object getValue() {
        if (component instanceof Identifiable) {
            return ((Identifiable) component).getComponentId();
        }
        return null;
    }
}
