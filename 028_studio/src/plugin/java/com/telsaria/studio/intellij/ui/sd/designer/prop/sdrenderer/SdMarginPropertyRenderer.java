/*
 * Shows the resolved value in link style, switching to plain text in the current foreground when
 * the cell is both selected and focused.
 */
package com.telsaria.studio.intellij.ui.sd.designer.prop.sdrenderer;

import com.telsaria.studio.intellij.ui.ptable.PTable;
import com.telsaria.studio.intellij.ui.ptable.PTableItem;
import com.telsaria.studio.intellij.ui.sd.designer.prop.SdPropertyItem;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.ui.SimpleTextAttributes;

import org.jetbrains.annotations.NotNull;

public class SdMarginPropertyRenderer extends SdPropertyRenderer {

    @Override
    protected void customizeCellRenderer(@NotNull PTable table, @NotNull PTableItem value, boolean selected, boolean hasFocus, int row, int column) {
        if (!(value instanceof SdPropertyItem)) {
            return;
        }

        SdPropertyItem propertyItem = (SdPropertyItem) value;

        // A cell that is selected but not focused still uses the link style; both flags must be
        // true for plain text.
        SimpleTextAttributes textAttributes = selected && hasFocus ? new SimpleTextAttributes(SimpleTextAttributes.STYLE_PLAIN, getForeground())
                : SimpleTextAttributes.LINK_PLAIN_ATTRIBUTES;

        // A null resolved value shows as empty text.
        append(StringUtil.notNullize(propertyItem.getResolvedValue()), textAttributes);
    }
}
