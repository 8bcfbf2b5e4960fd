/*
 * Shows a headerless, gridless single-column table of items, with icons and captions supplied by
 * an ItemInfo callback. The row whose text equals the create caption gets a top separator line and
 * a fixed icon, and the row matching the not-found caption is drawn as a plain greyed label. Once
 * the model and renderer are set, the column is sized to its widest rendered cell, and
 * getSelectedItem maps the selection back to the model item.
 */
package com.telsaria.studio.intellij.ui;

import com.intellij.icons.AllIcons;
import com.intellij.ui.table.JBTable;
import com.intellij.util.ui.ColumnInfo;
import com.intellij.util.ui.JBUI;
import com.intellij.util.ui.ListTableModel;
import com.intellij.util.ui.table.IconTableCellRenderer;

import java.awt.Component;
import java.util.List;
import java.util.Objects;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.border.CompoundBorder;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumnModel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ItemsTableWithNewAction extends JBTable {

    /**
     * The single column's valueOf returns the row object unchanged, so the renderer receives the
     * item itself and decides its text and icon.
     */
    private final ListTableModel itemsTableModel = new ListTableModel<>(
            new ColumnInfo<Object, Object>("VALUE") {
                @Nullable
                @Override
                public Object valueOf(Object o) {
                    return o;
                }
            }
    );

    public ItemsTableWithNewAction(ItemInfo itemInfo, List items) {
        itemsTableModel.setItems(items);

        setModel(itemsTableModel);
        setTableHeader(null);
        setShowGrid(false);

        setDefaultRenderer(Object.class, new IconTableCellRenderer<Object>() {

            @Override
            public Component getTableCellRendererComponent(JTable table,
                                                           Object value,
                                                           boolean selected,
                                                           boolean focused,
                                                           int row, int column) {
                JLabel label = (JLabel) super.getTableCellRendererComponent(table, value, selected, focused, row, column);
                // Objects.toString turns a null value into the string "null", so itemStr is never
                // null and a null caption from ItemInfo never matches.
                String itemStr = Objects.toString(value);

                if (Objects.equals(itemStr, itemInfo.getCreateItemCaption())) {
                    label.setBorder(new CompoundBorder(JBUI.Borders.customLine(JBUI.CurrentTheme.ToolWindow.headerBorderBackground(), 2, 0, 0, 0),
                            JBUI.Borders.empty(2, 4, 4, 4)));
                }
                if (Objects.equals(itemStr, itemInfo.getNotFoundCaption())) {
                    // A fresh label is returned instead of the styled one, so the not-found row
                    // gets no icon and, being non-opaque, no selection background.
                    JLabel res = new JLabel();
                    res.setForeground(JBUI.CurrentTheme.Label.disabledForeground());
                    res.setBorder(JBUI.Borders.empty(4));
                    res.setText(itemStr);
                    return res;
                }

                return label;
            }

            @Nullable
            @Override
            protected Icon getIcon(@NotNull Object value, JTable table, int row) {
                String itemStr = Objects.toString(value);
                if (Objects.equals(itemStr, itemInfo.getCreateItemCaption())) {
                    return AllIcons.Nodes.EntryPoints;
                }
                // Every other item's icon comes from ItemInfo and may be null.
                return itemInfo.getItemIcon(value);
            }
        });

        setBorder(JBUI.Borders.empty(0, 3));
        // Must run after the model and renderer are set, since widths are measured from rendered
        // cells.
        resizeColumnWidth();
    }

    private void resizeColumnWidth() {
        TableColumnModel columnModel = getColumnModel();
        for (int column = 0; column < getColumnCount(); column++) {
            // Each column starts at 72 pixels, grows to the widest rendered cell plus one, and is
            // capped at 300: a 150-pixel cell gives 151, a 400-pixel one gives 300, and an empty
            // table keeps 72.
            int width = 72;
            for (int row = 0; row < getRowCount(); row++) {
                TableCellRenderer renderer = getCellRenderer(row, column);
                Component comp = prepareRenderer(renderer, row, column);
                width = Math.max(comp.getPreferredSize().width + 1, width);
            }
            if (width > 300)
                width = 300;
            columnModel.getColumn(column).setPreferredWidth(width);
        }
    }

    @Nullable
    public Object getSelectedItem() {
        int row = getSelectedRow();
        // getSelectedRow returns -1 when nothing is selected, which yields null here.
        return row < 0 ? null : itemsTableModel.getItem(row);
    }

    public interface ItemInfo {
        @Nullable
        String getNotFoundCaption();

        @Nullable
        String getCreateItemCaption();

        @Nullable
        Icon getItemIcon(@NotNull Object item);
    }
}
