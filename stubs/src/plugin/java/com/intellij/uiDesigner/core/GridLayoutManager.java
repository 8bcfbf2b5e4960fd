// Stand-in for IntelliJ's com.intellij.uiDesigner.core.GridLayoutManager (not in kotlin-compiler): the GUI
// designer's grid, laid out by a GridBagLayout: each GridConstraints becomes the matching
// GridBagConstraints (cell, span, anchor, fill, indent, preferred/minimum size), and a column or row
// grows where a component in it wants to grow (SIZEPOLICY_WANT_GROW, else SIZEPOLICY_CAN_GROW).
package com.intellij.uiDesigner.core;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.LayoutManager2;
import java.util.HashMap;
import java.util.Map;

public class GridLayoutManager implements LayoutManager2 {
    private final int rowCount;
    private final int columnCount;
    private final Insets margin;
    private final int hGap;
    private final int vGap;
    private final Map<Component, GridConstraints> constraints = new HashMap<>();
    private final GridBagLayout delegate = new GridBagLayout();

    public GridLayoutManager(int rowCount, int columnCount, Insets margin, int hGap, int vGap) {
        this(rowCount, columnCount, margin, hGap, vGap, false, false);
    }

    /**
     * The sameSizeHorizontally and sameSizeVertically flags are ignored here, while IntelliJ's
     * manager gives equal sizes to the columns or rows when they are set.
     */
    public GridLayoutManager(int rowCount, int columnCount, Insets margin, int hGap, int vGap,
                             boolean sameSizeHorizontally, boolean sameSizeVertically) {
        this.rowCount = rowCount;
        this.columnCount = columnCount;
        this.margin = margin != null ? margin : new Insets(0, 0, 0, 0);
        this.hGap = hGap < 0 ? 10 : hGap;
        this.vGap = vGap < 0 ? 5 : vGap;
    }

    public int getRowCount() {
        return rowCount;
    }

    public int getColumnCount() {
        return columnCount;
    }

    public GridConstraints getConstraints(int index, Container parent) {
        return constraints.get(parent.getComponent(index));
    }

    @Override
    public void addLayoutComponent(Component comp, Object c) {
        GridConstraints gc = c instanceof GridConstraints ? (GridConstraints) c : defaultConstraints();
        constraints.put(comp, gc);
    }

    @Override
    public void addLayoutComponent(String name, Component comp) {
        addLayoutComponent(comp, null);
    }

    @Override
    public void removeLayoutComponent(Component comp) {
        constraints.remove(comp);
        delegate.removeLayoutComponent(comp);
    }

    /**
     * The grid is laid out here by a GridBagLayout rather than by IntelliJ's own algorithm.
     * WANT_GROW weighs 1.0 and CAN_GROW 0.01, split over the span, so a span of 2 that wants to
     * grow puts 0.5 on each column. Pixel sizes can therefore differ from the IDE's.
     */
    private void sync(Container parent) {
        double[] colWeights = new double[Math.max(columnCount, 1)];
        double[] rowWeights = new double[Math.max(rowCount, 1)];
        for (Component c : parent.getComponents()) {
            GridConstraints gc = constraints.get(c);
            if (gc == null || !c.isVisible()) {
                continue;
            }
            weigh(colWeights, gc.getColumn(), gc.getColSpan(), gc.getHSizePolicy());
            weigh(rowWeights, gc.getRow(), gc.getRowSpan(), gc.getVSizePolicy());
        }
        for (Component c : parent.getComponents()) {
            GridConstraints gc = constraints.get(c);
            if (gc == null) {
                gc = defaultConstraints();
                constraints.put(c, gc);
            }
            GridBagConstraints gbc = new GridBagConstraints();
            gbc.gridx = gc.getColumn();
            gbc.gridy = gc.getRow();
            gbc.gridwidth = gc.getColSpan();
            gbc.gridheight = gc.getRowSpan();
            gbc.weightx = spanWeight(colWeights, gc.getColumn(), gc.getColSpan());
            gbc.weighty = spanWeight(rowWeights, gc.getRow(), gc.getRowSpan());
            gbc.fill = gc.getFill() == GridConstraints.FILL_BOTH ? GridBagConstraints.BOTH
                    : gc.getFill() == GridConstraints.FILL_HORIZONTAL ? GridBagConstraints.HORIZONTAL
                    : gc.getFill() == GridConstraints.FILL_VERTICAL ? GridBagConstraints.VERTICAL
                    : GridBagConstraints.NONE;
            gbc.anchor = anchor(gc.getAnchor());
            int top = gc.getRow() == 0 ? margin.top : vGap;
            int left = (gc.getColumn() == 0 ? margin.left : hGap) + gc.getIndent() * 10;
            int bottom = gc.getRow() + gc.getRowSpan() >= rowCount ? margin.bottom : 0;
            int right = gc.getColumn() + gc.getColSpan() >= columnCount ? margin.right : 0;
            gbc.insets = new Insets(top, left, bottom, right);
            // Only the preferred size from the constraints is applied, as internal padding. The
            // minimum and maximum sizes in the constraints are ignored, while IntelliJ's manager
            // honours them.
            if (gc.myPreferredSize.width > 0 || gc.myPreferredSize.height > 0) {
                Dimension pref = c.getPreferredSize();
                gbc.ipadx = gc.myPreferredSize.width > 0 ? gc.myPreferredSize.width - pref.width : 0;
                gbc.ipady = gc.myPreferredSize.height > 0 ? gc.myPreferredSize.height - pref.height : 0;
            }
            delegate.setConstraints(c, gbc);
        }
    }

    private static GridConstraints defaultConstraints() {
        return new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_NONE,
                GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null);
    }

    private static void weigh(double[] weights, int start, int span, int policy) {
        double w = (policy & GridConstraints.SIZEPOLICY_WANT_GROW) != 0 ? 1.0
                : (policy & GridConstraints.SIZEPOLICY_CAN_GROW) != 0 ? 0.01 : 0.0;
        for (int i = start; i < start + span && i < weights.length; i++) {
            weights[i] = Math.max(weights[i], w / span);
        }
    }

    private static double spanWeight(double[] weights, int start, int span) {
        double w = 0;
        for (int i = start; i < start + span && i < weights.length; i++) {
            w += weights[i];
        }
        return w;
    }

    private static int anchor(int a) {
        boolean n = (a & GridConstraints.ANCHOR_NORTH) != 0;
        boolean s = (a & GridConstraints.ANCHOR_SOUTH) != 0;
        boolean e = (a & GridConstraints.ANCHOR_EAST) != 0;
        boolean w = (a & GridConstraints.ANCHOR_WEST) != 0;
        if (n) {
            return e ? GridBagConstraints.NORTHEAST : w ? GridBagConstraints.NORTHWEST : GridBagConstraints.NORTH;
        }
        if (s) {
            return e ? GridBagConstraints.SOUTHEAST : w ? GridBagConstraints.SOUTHWEST : GridBagConstraints.SOUTH;
        }
        return e ? GridBagConstraints.EAST : w ? GridBagConstraints.WEST : GridBagConstraints.CENTER;
    }

    @Override
    public Dimension preferredLayoutSize(Container parent) {
        sync(parent);
        return delegate.preferredLayoutSize(parent);
    }

    @Override
    public Dimension minimumLayoutSize(Container parent) {
        sync(parent);
        return delegate.minimumLayoutSize(parent);
    }

    @Override
    public Dimension maximumLayoutSize(Container target) {
        return new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE);
    }

    @Override
    public float getLayoutAlignmentX(Container target) {
        return 0.5f;
    }

    @Override
    public float getLayoutAlignmentY(Container target) {
        return 0.5f;
    }

    @Override
    public void invalidateLayout(Container target) {
        delegate.invalidateLayout(target);
    }

    @Override
    public void layoutContainer(Container parent) {
        sync(parent);
        delegate.layoutContainer(parent);
    }
}
