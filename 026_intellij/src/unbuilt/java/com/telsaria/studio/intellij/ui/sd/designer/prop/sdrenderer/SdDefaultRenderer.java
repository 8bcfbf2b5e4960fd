/*
 * Draws the property name in column 0 and the resolved value in every other column, setting a
 * tooltip in both cases. Items that are not an SdPropertyItem leave the cell untouched.
 */
package com.telsaria.studio.intellij.ui.sd.designer.prop.sdrenderer;

import com.telsaria.studio.intellij.ui.ptable.PTable;
import com.telsaria.studio.intellij.ui.ptable.PTableItem;
import com.telsaria.studio.intellij.ui.sd.designer.prop.SdPropertyItem;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.ui.SimpleTextAttributes;

import java.awt.Font;

import org.jetbrains.annotations.NotNull;

public class SdDefaultRenderer extends SdPropertyRenderer {

    @Override
    protected void customizeCellRenderer(@NotNull PTable table,
                                         @NotNull PTableItem value, boolean selected, boolean focused, int row, int col) {
        if (!(value instanceof SdPropertyItem)) {
            return;
        }

        SdPropertyItem propertyItem = (SdPropertyItem) value;
        if (col == 0) {
            appendName(propertyItem);
        } else {
            appendValue(propertyItem);
        }
    }

    /**
     * Protected, so subclasses can change how the value column is drawn while the name column
     * stays the same.
     */
    protected void appendValue(@NotNull SdPropertyItem propertyItem) {
        // A null resolved value becomes an empty string, so the appended text and the tooltip are
        // both empty rather than null.
        String resolvedValue = StringUtil.notNullize(propertyItem.getResolvedValue());
        append(resolvedValue, new SimpleTextAttributes(Font.PLAIN, getInheritanceStyleColor(propertyItem)));
        setToolTipText(resolvedValue);
    }

    private void appendName(@NotNull SdPropertyItem propertyItem) {
        append(propertyItem.getName());
        setToolTipText(propertyItem.getTooltipText());
    }

}
