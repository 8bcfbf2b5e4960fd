/*
 * Shows the entity referenced by an entity property, as its toString text, colored by inheritance
 * state.
 */
package com.telsaria.studio.intellij.ui.sd.designer.prop.sdrenderer;

import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.intellij.ui.ptable.PTable;
import com.telsaria.studio.intellij.ui.ptable.PTableItem;
import com.telsaria.studio.intellij.ui.sd.designer.prop.SdEntityPropertyItem;
import com.intellij.ui.SimpleTextAttributes;

import org.jetbrains.annotations.NotNull;

public class SdEntityRenderer extends SdPropertyRenderer {

    @Override
    protected void customizeCellRenderer(@NotNull PTable table, @NotNull PTableItem value, boolean selected, boolean hasFocus, int row, int column) {
        // Requires the entity-specific item type; a plain SdPropertyItem gets no text here.
        if (!(value instanceof SdEntityPropertyItem)) {
            return;
        }

        SdEntityPropertyItem propertyItem = (SdEntityPropertyItem) value;

        Entity entity = propertyItem.getEntity();
        // No entity selected leaves the cell blank.
        if (entity != null) {
            append(entity.toString(), new SimpleTextAttributes(0, getInheritanceStyleColor(propertyItem)));
        }
    }
}
