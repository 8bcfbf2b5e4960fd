/*
 * Renders a property table row by splitting on column: column 0 shows the property name with its
 * tooltip, and every other column goes to appendValue. Subclasses override appendValue to change
 * only how the value is written. Items that are not SdPropertyItem are left blank.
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
    protected void customizeCellRenderer(@NotNull PTable table, @NotNull PTableItem item, boolean selected, boolean focused, int row, int column) {
        if (item instanceof SdPropertyItem) {
            SdPropertyItem propertyItem = (SdPropertyItem) item;

            if (column == 0) {
                appendName(propertyItem);
            } else {
                appendValue(propertyItem);
            }
        }
    }

    protected void appendValue(@NotNull SdPropertyItem propertyItem) {
        // Shows the resolved value rather than the raw getValue, with null turned into an empty
        // string for both the text and the tooltip.
        String text = StringUtil.notNullize(propertyItem.getResolvedValue());
        append(text, new SimpleTextAttributes(
            Font.PLAIN,
            getInheritanceStyleColor(propertyItem)));

        setToolTipText(text);
    }

    private void appendName(@NotNull SdPropertyItem propertyItem) {
        append(propertyItem.getName());
        setToolTipText(propertyItem.getTooltipText());
    }

}
