/*
 * Serves as the fallback renderer. The name column shows the property name with its tooltip, and
 * every other column shows the resolved value, with the same string as its tooltip.
 */
package com.telsaria.studio.intellij.ui.sd.designer.prop.sdrenderer;

import com.telsaria.studio.intellij.ui.ptable.PTable;
import com.telsaria.studio.intellij.ui.ptable.PTableItem;
import com.telsaria.studio.intellij.ui.sd.designer.prop.SdPropertyItem;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.ui.SimpleTextAttributes;

import org.jetbrains.annotations.NotNull;

public class SdDefaultRenderer extends SdPropertyRenderer {

    @Override
    protected void customizeCellRenderer(@NotNull PTable table, @NotNull PTableItem value, boolean selected, boolean hasFocus, int row, int column) {
        if (!(value instanceof SdPropertyItem)) {
            return;
        }

        SdPropertyItem propertyItem = (SdPropertyItem) value;
        // Column 0 is the name column; any other index is treated as the value.
        if (column == 0) {
            appendName(propertyItem);
        } else {
            appendValue(propertyItem);
        }
    }

    protected void appendValue(@NotNull SdPropertyItem propertyItem) {
        // A null resolved value becomes an empty string, so neither append nor the tooltip
        // receives null.
        String stringValue = StringUtil.notNullize(propertyItem.getResolvedValue());
        append(stringValue, new SimpleTextAttributes(0, getInheritanceStyleColor(propertyItem)));
        setToolTipText(stringValue);
    }

    private void appendName(@NotNull SdPropertyItem propertyItem) {
        append(propertyItem.getName());
        // The tooltip here comes from the property, not from the displayed name.
        setToolTipText(propertyItem.getTooltipText());
    }
}
