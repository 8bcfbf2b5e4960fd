/*
 * Draws a property's value cell as a check box placed at the line start of the shared content
 * panel.
 */
package com.telsaria.studio.intellij.ui.sd.designer.prop.sdrenderer;

import com.telsaria.studio.intellij.ui.ptable.PTable;
import com.telsaria.studio.intellij.ui.ptable.PTableItem;
import com.telsaria.studio.intellij.ui.sd.designer.prop.SdPropertyItem;
import com.intellij.ui.components.JBCheckBox;

import java.awt.BorderLayout;

import javax.swing.JCheckBox;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;

public class SdBooleanRenderer extends SdPropertyRenderer {

    private JCheckBox checkBox;

    public SdBooleanRenderer() {
        JPanel contentPanel = getContentPanel();
        checkBox = new JBCheckBox();
        // The renderer's own text area keeps the panel's center, so the box sits before it.
        contentPanel.add(checkBox, BorderLayout.BEFORE_LINE_BEGINS);
    }

    @Override
    protected void customizeCellRenderer(@NotNull PTable table, @NotNull PTableItem value, boolean selected, boolean hasFocus, int row, int column) {
        if (!(value instanceof SdPropertyItem)) {
            return;
        }

        SdPropertyItem propertyItem = (SdPropertyItem) value;

        Object v = propertyItem.getValue();
        // Only Boolean.TRUE checks the box; null, false or any other type shows it unchecked.
        checkBox.setSelected(Boolean.TRUE.equals(v));
    }
}
