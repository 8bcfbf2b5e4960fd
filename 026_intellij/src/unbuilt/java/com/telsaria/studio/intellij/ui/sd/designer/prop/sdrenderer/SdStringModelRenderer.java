/*
 * Shows only a summary of a string-model property: "empty" when the resolved value is null, empty
 * or whitespace, and "values" otherwise. The summary uses link styling, except in a selected,
 * focused cell, where it uses the plain current foreground color.
 */
package com.telsaria.studio.intellij.ui.sd.designer.prop.sdrenderer;

import com.telsaria.studio.intellij.ui.ptable.PTable;
import com.telsaria.studio.intellij.ui.ptable.PTableItem;
import com.intellij.ui.SimpleTextAttributes;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

public class SdStringModelRenderer extends SdPropertyRenderer {

    @Override
    protected void customizeCellRenderer(@NotNull PTable table, @NotNull PTableItem item, boolean selected, boolean hasFocus, int row, int column) {
        String text = StringUtils.isBlank(item.getResolvedValue()) ? "empty" : "values";
        SimpleTextAttributes attributes;
        if (selected && hasFocus) {
            attributes = new SimpleTextAttributes(SimpleTextAttributes.STYLE_PLAIN, getForeground());
        } else {
            attributes = SimpleTextAttributes.LINK_PLAIN_ATTRIBUTES;
        }
        append(text, attributes);
    }
}
