/*
 * Draws a numeric property value via toString: in italics when it equals the property's default,
 * and plain otherwise. Items that are not SdPropertyItem, and null values, leave the cell empty.
 */
package com.telsaria.studio.intellij.ui.sd.designer.prop.sdrenderer;

import com.telsaria.studio.intellij.ui.ptable.PTable;
import com.telsaria.studio.intellij.ui.ptable.PTableItem;
import com.telsaria.studio.intellij.ui.sd.designer.prop.SdPropertyItem;
import com.intellij.ui.SimpleTextAttributes;

import java.awt.Font;

import org.jetbrains.annotations.NotNull;

public class SdNumberRenderer extends SdPropertyRenderer {
    @Override
    protected void customizeCellRenderer(@NotNull PTable table, @NotNull PTableItem item, boolean selected, boolean focused, int row, int column) {
        if (!(item instanceof SdPropertyItem) || (item.getValue() == null)) {
            return;
        }

        SdPropertyItem propertyItem = (SdPropertyItem) item;
        Object value = propertyItem.getValue();
        Object defaultValue = propertyItem.getProperty().getDefaultValue();

        String text = value.toString();
        SimpleTextAttributes attrs;
        // The comparison uses equals, so boxed numbers of different classes never match: an
        // Integer 0 against a Long 0 default is drawn plain.
        if (value.equals(defaultValue)) {
            // When the row is selected and focused, the italics keep the current foreground colour
            // instead of turning gray.
            if (selected && focused) {
                attrs = new SimpleTextAttributes(Font.ITALIC, getForeground());
            } else {
                attrs = SimpleTextAttributes.GRAY_ITALIC_ATTRIBUTES;
            }
        } else {
            attrs = new SimpleTextAttributes(
                Font.PLAIN,
                getInheritanceStyleColor(propertyItem));
        }

        append(text, attrs);
    }
}
