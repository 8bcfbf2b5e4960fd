/*
 * Renders palette items in a list, each cell showing the item's icon and caption. A text renderer
 * draws the content and is wrapped in a padded panel whose background and foreground follow the
 * tree selection colors, so selected and focused rows look like rows in the IDE's trees.
 */
package com.telsaria.studio.intellij.ui.sd.designer.palette;

import com.intellij.ui.ColoredListCellRenderer;
import com.intellij.util.ui.JBUI;
import com.intellij.util.ui.UIUtil;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;

import org.jetbrains.annotations.NotNull;

public class ItemList extends ListWithMargin<Item> {
    public ItemList() {
        setCellRenderer(new ItemCellRenderer());
    }

    @Override
    protected int getRightMarginWidth() {
        // Fixed width handed to the base list for its right margin.
        return 16;
    }

    /**
     * One panel and one text renderer are reused for every cell, and each call reconfigures them,
     * so no per-cell state carries over between calls.
     */
    private static class ItemCellRenderer implements ListCellRenderer<Item> {
        private final JPanel myPanel = new JPanel(new BorderLayout());
        private final TextCellRenderer myTextRenderer = new TextCellRenderer();

        ItemCellRenderer() {
            myPanel.add(myTextRenderer, BorderLayout.CENTER);
        }

        @Override
        public @NotNull Component getListCellRendererComponent(
                @NotNull JList<? extends Item> list,
                @NotNull Item item,
                int index,
                boolean isSelected,
                boolean cellHasFocus
        ) {
            myTextRenderer.getListCellRendererComponent(list, item, index, isSelected, cellHasFocus);
            // A null background when the row is not selected lets the panel take its parent's
            // background.
            myPanel.setBackground(isSelected ? UIUtil.getTreeSelectionBackground(cellHasFocus) : null);
            myPanel.setForeground(UIUtil.getTreeForeground(isSelected, cellHasFocus));
            // Adds 3 pixels of horizontal padding around the text and none vertically.
            myPanel.setBorder(JBUI.Borders.empty(0, 3));
            return myPanel;
        }
    }

    private static class TextCellRenderer extends ColoredListCellRenderer<Item> {
        @Override
        protected void customizeCellRenderer(
                @NotNull JList<? extends Item> list,
                @NotNull Item item,
                int index,
                boolean selected,
                boolean hasFocus
        ) {
            Icon icon = item.getIcon();
            String caption = item.getCaption();
            setBackground(selected ? UIUtil.getTreeSelectionBackground(hasFocus) : null);
            mySelectionForeground = UIUtil.getTreeForeground(selected, hasFocus);
            setIcon(icon);
            append(caption);
        }
    }
}
