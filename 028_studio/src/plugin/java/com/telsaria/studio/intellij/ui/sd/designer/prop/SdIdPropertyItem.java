/*
 * Supplies the value shown for a component's id row by asking the component itself, when it
 * implements Identifiable, instead of reading through the property model as the base row does.
 */
package com.telsaria.studio.intellij.ui.sd.designer.prop;

import com.telsaria.studio.intellij.ui.sd.designer.EditorTools;
import com.telsaria.studio.ui.sd.layout.LayoutDesigner;
import com.telsaria.studio.ui.sd.layout.gui.Identifiable;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty;
import com.vaadin.ui.Component;

import org.jetbrains.annotations.Nullable;

public class SdIdPropertyItem extends SdPropertyItem {

    public SdIdPropertyItem(ComponentProperty componentProperty, Component component, EditorTools tools, LayoutDesigner layoutDesigner) {
        super(componentProperty, component, tools, layoutDesigner);
    }

    @Override
    @Nullable
    public Object getValue() {
        // Components that are not Identifiable give null, so their id cell stays empty.
        if (component instanceof Identifiable) {
            return ((Identifiable) component).getComponentId();
        }
        return null;
    }
}
