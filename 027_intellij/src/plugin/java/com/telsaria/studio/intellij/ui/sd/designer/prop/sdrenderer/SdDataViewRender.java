/*
 * Draws a property value as text, with a fixed inline-view caption for a View value instead of its
 * toString; name rendering and dispatch by column are inherited from SdDefaultRenderer.
 */
package com.telsaria.studio.intellij.ui.sd.designer.prop.sdrenderer;

import com.telsaria.studio.backend.model.View;
import com.telsaria.studio.intellij.ui.sd.designer.prop.SdPropertyItem;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.ui.SimpleTextAttributes;

import java.awt.Font;

import org.jetbrains.annotations.NotNull;

public class SdDataViewRender extends SdDefaultRenderer {
    @Override
    protected void appendValue(@NotNull SdPropertyItem propertyItem) {
        Object value = propertyItem.getValue();
        String text = null;
        if (value instanceof View) {
            text = "Inline View (in descriptor)";
        } else {
            if (value != null) {
                text = value.toString();
            }
        }
        // Null values arrive here as null and become an empty string before being drawn and used
        // as the tooltip.
        text = StringUtil.notNullize(text);
        append(text, new SimpleTextAttributes(
            Font.PLAIN,
            getInheritanceStyleColor(propertyItem)));

        setToolTipText(text);
    }
}
