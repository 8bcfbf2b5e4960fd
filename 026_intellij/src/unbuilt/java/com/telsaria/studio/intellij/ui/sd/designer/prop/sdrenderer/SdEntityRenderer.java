/*
 * Shows the entity held by an SdEntityPropertyItem as its toString text, colored by
 * getInheritanceStyleColor. Items of any other type, and items with no entity, get nothing
 * appended.
 */
package com.telsaria.studio.intellij.ui.sd.designer.prop.sdrenderer;

import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.intellij.ui.ptable.PTable;
import com.telsaria.studio.intellij.ui.ptable.PTableItem;
import com.telsaria.studio.intellij.ui.sd.designer.prop.SdEntityPropertyItem;
import com.intellij.ui.SimpleTextAttributes;

import java.awt.Font;

import org.jetbrains.annotations.NotNull;

public class SdEntityRenderer extends SdPropertyRenderer {

    @Override
    protected void customizeCellRenderer(@NotNull PTable table, @NotNull PTableItem item, boolean selected, boolean hasFocus, int row, int column) {
        // This check is narrower than in the sibling renderers: a plain SdPropertyItem that is not
        // an SdEntityPropertyItem is skipped as well.
        if (!(item instanceof SdEntityPropertyItem)) {
            return;
        }
        SdEntityPropertyItem sdEntityPropertyItem = (SdEntityPropertyItem) item;
        Entity entity = sdEntityPropertyItem.getEntity();
        if (entity != null) {
            append(entity.toString(),
                    new SimpleTextAttributes(Font.PLAIN, getInheritanceStyleColor(sdEntityPropertyItem)));
        }
    }
}
