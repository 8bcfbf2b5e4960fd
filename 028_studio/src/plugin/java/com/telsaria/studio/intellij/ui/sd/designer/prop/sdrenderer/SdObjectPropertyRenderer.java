/*
 * Shows a link-style caption for an object-valued property, taken from the property's edit-button
 * caption for the current component, or the word edit when none is available.
 */
package com.telsaria.studio.intellij.ui.sd.designer.prop.sdrenderer;

import com.telsaria.studio.intellij.ui.ptable.PTable;
import com.telsaria.studio.intellij.ui.ptable.PTableItem;
import com.telsaria.studio.intellij.ui.sd.designer.prop.SdPropertyItem;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ObjectComponentProperty;
import com.intellij.ui.SimpleTextAttributes;
import com.vaadin.ui.Component;

import org.jetbrains.annotations.NotNull;

public class SdObjectPropertyRenderer extends SdPropertyRenderer {

    @Override
    protected void customizeCellRenderer(@NotNull PTable table, @NotNull PTableItem value, boolean selected, boolean hasFocus, int row, int column) {
        if (!(value instanceof SdPropertyItem)) {
            return;
        }

        // Uses link style unless the cell is selected and focused.
        SimpleTextAttributes textAttributes = selected && hasFocus ? new SimpleTextAttributes(SimpleTextAttributes.STYLE_PLAIN, getForeground())
                : SimpleTextAttributes.LINK_PLAIN_ATTRIBUTES;

        String name = null;
        ComponentProperty property = ((SdPropertyItem) value).getProperty();
        Component component = ((SdPropertyItem) value).getComponent();
        // A caption is requested only when the property is an ObjectComponentProperty and a
        // component is set; otherwise name stays null.
        if (property instanceof ObjectComponentProperty && component != null) {
            name = ((ObjectComponentProperty) property).getEditButtonCaption(component);
        }

        // A null caption from either path falls back to the fixed label.
        append(name == null ? "edit" : name, textAttributes);
    }
}
