/*
 * Shows an option-backed property's value as plain text, using SdPropertyOptionsHelper to turn the
 * raw value into its display string.
 */
package com.telsaria.studio.intellij.ui.sd.designer.prop.sdrenderer;

import com.telsaria.studio.intellij.ui.ptable.PTable;
import com.telsaria.studio.intellij.ui.ptable.PTableItem;
import com.telsaria.studio.intellij.ui.sd.designer.prop.SdPropertyItem;
import com.telsaria.studio.intellij.ui.sd.designer.prop.SdPropertyOptionsHelper;
import com.intellij.ui.SimpleTextAttributes;

import org.jetbrains.annotations.NotNull;

public class SdComboRenderer extends SdPropertyRenderer {

    @Override
    protected void customizeCellRenderer(@NotNull PTable table, @NotNull PTableItem value, boolean selected, boolean hasFocus, int row, int column) {
        // Row types other than SdPropertyItem get no text from this renderer.
        if (!(value instanceof SdPropertyItem)) {
            return;
        }

        SdPropertyItem propertyItem = (SdPropertyItem) value;

        String stringValue = SdPropertyOptionsHelper.getStringValue(propertyItem.getValue(), propertyItem.getProperty());
        // Style 0 is plain; the color comes from getInheritanceStyleColor and may be null.
        append(stringValue, new SimpleTextAttributes(0, getInheritanceStyleColor(propertyItem)));
    }
}
