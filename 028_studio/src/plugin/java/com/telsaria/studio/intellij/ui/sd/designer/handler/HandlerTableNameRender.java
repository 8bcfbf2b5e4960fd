/*
 * Renders the name column of the handlers table: each row shows its label, its tooltip and an
 * icon, indented by how deep the row sits in the group tree. customizeCellRenderer fills in the
 * text and calls setIcon, which picks the icon and turns the depth into left padding using
 * getBeforeIconSpacing and getAfterIconSpacing. hitTestTreeNodeIcon uses the same spacing, so a
 * click is tested against the spot where the expand icon was painted.
 */
package com.telsaria.studio.intellij.ui.sd.designer.handler;

import com.telsaria.studio.intellij.CubaIcons;
import com.telsaria.studio.intellij.ui.ptable.PNameRenderer;
import com.telsaria.studio.intellij.ui.ptable.PTable;
import com.telsaria.studio.intellij.ui.ptable.PTableCellRenderer;
import com.telsaria.studio.intellij.ui.ptable.PTableGroupItem;
import com.telsaria.studio.intellij.ui.ptable.PTableItem;
import com.intellij.ui.SimpleTextAttributes;
import com.intellij.util.ui.JBUI;
import com.intellij.util.ui.UIUtil;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JPanel;
import javax.swing.JTable;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class HandlerTableNameRender extends PTableCellRenderer implements PNameRenderer {
    private static final int BEFORE_STAR_SPACING = 2;
    public static final int DEFAULT_ICON_WIDTH = 16;

    private final JPanel myPanel = new JPanel(new BorderLayout());


    public HandlerTableNameRender() {
        myPanel.add(this, BorderLayout.CENTER);
    }

    @Override
    public Component getTableCellRendererComponent(@NotNull JTable table, @NotNull Object value, boolean selected, boolean hasFocus, int row, int column) {
        super.getTableCellRendererComponent(table, value, selected, hasFocus, row, column);
        // The panel copies the background the superclass just set for this cell, so the space
        // around the text matches the row's selected or unselected colour.
        myPanel.setBackground(getBackground());
        return myPanel;
    }

    @Override
    protected void customizeCellRenderer(@NotNull final PTable table,
                                         @NotNull final PTableItem value,
                                         final boolean selected,
                                         final boolean hasFocus,
                                         final int row,
                                         final int column) {
        PTableGroupItem parent = value.getParent();
        // A child of a group shows the label its group gives it, while a top-level row shows its
        // own name.
        String name = parent != null ? parent.getChildLabel(value) : value.getName();
        append(name, SimpleTextAttributes.REGULAR_ATTRIBUTES);
        setToolTipText(value.getTooltipText());
        setIcon(value, selected, hasFocus);
        setPaintFocusBorder(false);
        setFocusBorderAroundIcon(true);
    }

    @Nullable
    private Icon getIconForTableItem(PTableItem tableItem, boolean selected, boolean hasFocus) {
        // Rows with children get the tree's expand or collapse icon; among leaves, only
        // subscription and install items get an icon, and any other leaf gets null.
        if (tableItem.hasChildren())
            return UIUtil.getTreeNodeIcon(tableItem.isExpanded(), selected, hasFocus);

        if (tableItem instanceof SdSubscriptionItem) {
            return CubaIcons.EVENT_ICON_GRAY;
        } else if (tableItem instanceof SdInstallItem) {

            return CubaIcons.INSTALL_ICON_GRAY;
        }
        return null;
    }


    private void setIcon(PTableItem tableItem, boolean selected, boolean hasFocus) {
        Icon icon = getIconForTableItem(tableItem, selected, hasFocus);
        int ipadX;
        int iconTextGap;
        // With no icon, the left pad also covers a default 16-pixel icon and its trailing gap, so
        // the text starts where it would next to an icon.
        if (icon == null) {
            ipadX = getBeforeIconSpacing(getDepth(tableItem), DEFAULT_ICON_WIDTH) + DEFAULT_ICON_WIDTH + getAfterIconSpacing(DEFAULT_ICON_WIDTH);
            iconTextGap = 0;
        } else {
            ipadX = getBeforeIconSpacing(getDepth(tableItem), icon.getIconWidth());
            iconTextGap = getAfterIconSpacing(icon.getIconWidth());
        }

        super.setIcon(icon);
        setIconTextGap(iconTextGap);
        setIpad(JBUI.insetsLeft(ipadX));
    }

    /**
     * The gap is both tree indents, minus the part of the left indent that half the icon leaves
     * uncovered, minus the icon width, and never below 0; with indents of 8 and 12 and a 16-pixel
     * icon, that is 8 + 12 - max(0, 8 - 8) - 16 = 4.
     */
    public static int getAfterIconSpacing(final int iconWidth) {
        return Math.max(
                0,
                UIUtil.getTreeLeftChildIndent() +
                        UIUtil.getTreeRightChildIndent() -
                        Math.max(0, UIUtil.getTreeLeftChildIndent() - iconWidth / 2) -
                        iconWidth
        );
    }

    @Override
    public boolean hitTestStarIcon(int index, int value) {
        return false;
    }


    @Override
    public boolean hitTestTreeNodeIcon(@NotNull PTableItem item, int index, int value) {
        Icon icon = UIUtil.getTreeNodeIcon(item.isExpanded(), true, true);
        int iconX = BEFORE_STAR_SPACING + getBeforeIconSpacing(getDepth(item), icon.getIconWidth());
        // The test is inclusive at both ends of the icon's span.
        return index >= iconX && index <= iconX + icon.getIconWidth();
    }

    /**
     * The offset is one full pair of indents per depth level, plus whatever part of the left
     * indent is wider than half the icon.
     */
    private static int getBeforeIconSpacing(final int depth, final int iconWidth) {
        int treeDepthIndent = depth * (UIUtil.getTreeLeftChildIndent() + UIUtil.getTreeRightChildIndent());
        int additionalSpacing = Math.max(0, UIUtil.getTreeLeftChildIndent() - iconWidth / 2);
        return treeDepthIndent + additionalSpacing;
    }

    /**
     * A top-level row has depth 0, a child of a group has depth 1 and a child of a nested group
     * has depth 2.
     */
    private static int getDepth(@NotNull PTableItem item) {
        int depth = 0;
        while (item.getParent() != null) {
            depth++;
            item = item.getParent();
            assert item != null;
        }
        return depth;
    }

}
