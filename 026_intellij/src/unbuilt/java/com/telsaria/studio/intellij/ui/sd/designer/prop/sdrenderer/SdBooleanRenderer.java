/*
 * Renders a property table cell as a check box that is ticked only when the property item's value
 * equals Boolean.TRUE. The check box is built once and placed at the leading edge of the content
 * panel, and each render call for an SdPropertyItem updates only its selected state.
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

        contentPanel.add(checkBox, BorderLayout.BEFORE_LINE_BEGINS);
    }

    @Override
    protected void customizeCellRenderer(@NotNull PTable table, @NotNull PTableItem item, boolean selected, boolean hasFocus, int row, int column) {
        if (!(item instanceof SdPropertyItem)) {
            return;
        }
        SdPropertyItem sdPropertyItem = (SdPropertyItem) item;
        Object value = sdPropertyItem.getValue();
        // Boolean.FALSE, null, a String such as "true", or any other non-Boolean value all leave
        // the box unticked.
        checkBox.setSelected(Boolean.TRUE.equals(value));
    }
}
