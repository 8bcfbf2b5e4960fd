/*
 * Renders each cell of an items table as an icon label and gives two special rows their own look,
 * found by comparing the cell's text with captions from the shared ItemInfo. The create-item row
 * gets a separator line above it and a fixed icon. The not-found row is swapped for a plain grey
 * label with no icon. Every other row uses the base renderer's label with the icon ItemInfo gives
 * for the value.
 */
package com.telsaria.studio.intellij.ui;

import com.telsaria.studio.backend.util.MetadataUtil;
import com.telsaria.studio.intellij.ui.ItemsTableWithNewAction.ItemInfo;
import com.intellij.icons.AllIcons.Nodes;
import com.intellij.openapi.util.Computable;
import com.intellij.util.ui.JBUI.Borders;
import com.intellij.util.ui.JBUI.CurrentTheme.Label;
import com.intellij.util.ui.JBUI.CurrentTheme.ToolWindow;
import com.intellij.util.ui.table.IconTableCellRenderer;

import java.awt.Component;
import java.util.Objects;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.border.CompoundBorder;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class ItemsTableWithNewActionRenderer extends IconTableCellRenderer<Object> {
    final ItemInfo itemInfo;
    final ItemsTableWithNewAction owner;

    ItemsTableWithNewActionRenderer(ItemsTableWithNewAction owner, ItemInfo itemInfo) {
        this.owner = owner;
        this.itemInfo = itemInfo;
    }

    @Override
    public Component getTableCellRendererComponent(
            JTable list, Object value, boolean selected, boolean focus, int row, int column) {
        JLabel label = MetadataUtil.ra((Computable<JLabel>) () -> (JLabel) super.getTableCellRendererComponent(list, value, selected, focus, row, column));
        String text = MetadataUtil.ra((Computable<String>) () -> Objects.toString(value));
        // Rows are matched by text alone, so any item whose toString equals the create caption is
        // styled the same way: a 2 px top line in the header border colour, then 2/4/4/4 padding.
        if (Objects.equals(text, MetadataUtil.ra((Computable<String>) itemInfo::getCreateItemCaption))) {
            label.setBorder(new CompoundBorder(
                    Borders.customLine(ToolWindow.headerBorderBackground(), 2, 0, 0, 0),
                    Borders.empty(2, 4, 4, 4)));
        }
        if (Objects.equals(text, MetadataUtil.ra((Computable<String>) itemInfo::getNotFoundCaption))) {
            // A fresh label drops the icon and selection colours set by the base renderer, so this
            // row shows only greyed text with 4 px padding.
            label = new JLabel();
            label.setForeground(Label.disabledForeground());
            label.setBorder(Borders.empty(4));
            label.setText(text);
        }
        return label;
    }

    @Nullable
    protected Icon getIcon(@NotNull Object value, JTable table, int row) {
        // The create row always gets the entry-points icon, and ItemInfo is not asked for an icon
        // for it.
        if (Objects.equals(Objects.toString(value), itemInfo.getCreateItemCaption()))
            return Nodes.EntryPoints;
        return itemInfo.getItemIcon(value);
    }
}
