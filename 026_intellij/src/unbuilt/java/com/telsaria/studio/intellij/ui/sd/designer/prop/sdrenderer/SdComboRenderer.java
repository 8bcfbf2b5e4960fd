/*
 * Shows a property's raw value as plain text, converted to a display string by
 * SdPropertyOptionsHelper and colored by getInheritanceStyleColor. Items that are not an
 * SdPropertyItem get nothing appended, so the cell stays empty.
 */
package com.telsaria.studio.intellij.ui.sd.designer.prop.sdrenderer;

import com.telsaria.studio.intellij.ui.ptable.PTable;
import com.telsaria.studio.intellij.ui.ptable.PTableItem;
import com.telsaria.studio.intellij.ui.sd.designer.prop.SdPropertyItem;
import com.telsaria.studio.intellij.ui.sd.designer.prop.SdPropertyOptionsHelper;
import com.intellij.ui.SimpleTextAttributes;

import java.awt.Font;

import org.jetbrains.annotations.NotNull;

public class SdComboRenderer extends SdPropertyRenderer {

    @Override
    protected void customizeCellRenderer(@NotNull PTable table, @NotNull PTableItem item, boolean selected, boolean hasFocus, int row, int column) {
        if (!(item instanceof SdPropertyItem)) {
            return;
        }
        SdPropertyItem sdPropertyItem = (SdPropertyItem) item;
        // The helper receives both the raw value and the property definition, and the string it
        // returns is appended unchanged in a plain font.
        append(
                SdPropertyOptionsHelper.getStringValue(sdPropertyItem.getValue(),
                        sdPropertyItem.getProperty()),
                new SimpleTextAttributes(Font.PLAIN, getInheritanceStyleColor(sdPropertyItem)));
    }
}
