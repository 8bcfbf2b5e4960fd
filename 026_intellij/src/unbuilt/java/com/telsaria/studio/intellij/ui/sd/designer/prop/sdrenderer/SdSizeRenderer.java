/*
 * Renders a size property as text, drawing it in italics when it equals the property's default and
 * in the plain inheritance color otherwise. The default comes from the property definition and is
 * normalised to a SizeValue before the comparison.
 */
package com.telsaria.studio.intellij.ui.sd.designer.prop.sdrenderer;

import com.telsaria.studio.intellij.ui.ptable.PTable;
import com.telsaria.studio.intellij.ui.ptable.PTableItem;
import com.telsaria.studio.intellij.ui.sd.designer.prop.SdPropertyItem;
import com.telsaria.studio.ui.sd.layout.model.prop.value.SizeValue;
import com.intellij.ui.SimpleTextAttributes;

import org.jetbrains.annotations.NotNull;

public class SdSizeRenderer extends SdPropertyRenderer {

    @Override
    protected void customizeCellRenderer(@NotNull PTable table, @NotNull PTableItem item, boolean selected, boolean hasFocus, int row, int column) {
        // Because the value is read before the type check, a null value also ends the call early
        // and leaves the cell empty.
        Object value = item.getValue();
        if (!(item instanceof SdPropertyItem) || value == null) {
            return;
        }
        SdPropertyItem sdPropertyItem = (SdPropertyItem) item;

        SimpleTextAttributes attributes;
        if (value.equals(getDefaultValue(sdPropertyItem))) {
            // In a selected, focused cell the default value keeps the current foreground color
            // instead of gray, but it stays italic.
            if (selected && hasFocus) {
                attributes = new SimpleTextAttributes(SimpleTextAttributes.STYLE_ITALIC, getForeground());
            } else {
                attributes = SimpleTextAttributes.GRAY_ITALIC_ATTRIBUTES;
            }
        } else {
            attributes = new SimpleTextAttributes(SimpleTextAttributes.STYLE_PLAIN, getInheritanceStyleColor(sdPropertyItem));
        }

        append(value.toString(), attributes);
    }

    /**
     * A String default is turned into a SizeValue through its constructor. Any other default,
     * including null, returns null, and value.equals(null) is then false, so the value is drawn as
     * a non-default value.
     */
    private SizeValue getDefaultValue(SdPropertyItem item) {
        Object defaultValue = item.getProperty().getDefaultValue();
        if (defaultValue instanceof SizeValue) {
            return (SizeValue) defaultValue;
        }
        if (defaultValue instanceof String) {
            return new SizeValue((String) defaultValue);
        }
        return null;
    }
}
