// Stand-in for IntelliJ's com.intellij.uiDesigner.core.GridConstraints (not in kotlin-compiler): where a
// component sits in a GridLayoutManager grid (cell, span, anchor, fill, size policies and sizes).
package com.intellij.uiDesigner.core;

import java.awt.Dimension;

public class GridConstraints implements Cloneable {
    public static final int FILL_NONE = 0;
    public static final int FILL_HORIZONTAL = 1;
    public static final int FILL_VERTICAL = 2;
    public static final int FILL_BOTH = 3;

    public static final int ANCHOR_CENTER = 0;
    public static final int ANCHOR_NORTH = 1;
    public static final int ANCHOR_SOUTH = 2;
    public static final int ANCHOR_EAST = 4;
    public static final int ANCHOR_WEST = 8;
    public static final int ANCHOR_NORTHEAST = ANCHOR_NORTH | ANCHOR_EAST;
    public static final int ANCHOR_SOUTHEAST = ANCHOR_SOUTH | ANCHOR_EAST;
    public static final int ANCHOR_SOUTHWEST = ANCHOR_SOUTH | ANCHOR_WEST;
    public static final int ANCHOR_NORTHWEST = ANCHOR_NORTH | ANCHOR_WEST;

    public static final int SIZEPOLICY_FIXED = 0;
    public static final int SIZEPOLICY_CAN_SHRINK = 1;
    public static final int SIZEPOLICY_CAN_GROW = 2;
    public static final int SIZEPOLICY_WANT_GROW = 4;

    private int row;
    private int column;
    private int rowSpan = 1;
    private int colSpan = 1;
    private int anchor = ANCHOR_CENTER;
    private int fill = FILL_NONE;
    private int hSizePolicy = SIZEPOLICY_CAN_GROW | SIZEPOLICY_CAN_SHRINK;
    private int vSizePolicy = SIZEPOLICY_CAN_GROW | SIZEPOLICY_CAN_SHRINK;
    public final Dimension myMinimumSize;
    public final Dimension myPreferredSize;
    public final Dimension myMaximumSize;
    private int indent;

    public GridConstraints(int row, int column, int rowSpan, int colSpan, int anchor, int fill, int hSizePolicy,
                           int vSizePolicy, Dimension minimumSize, Dimension preferredSize, Dimension maximumSize) {
        this(row, column, rowSpan, colSpan, anchor, fill, hSizePolicy, vSizePolicy, minimumSize, preferredSize,
                maximumSize, 0, false);
    }

    public GridConstraints(int row, int column, int rowSpan, int colSpan, int anchor, int fill, int hSizePolicy,
                           int vSizePolicy, Dimension minimumSize, Dimension preferredSize, Dimension maximumSize,
                           int indent) {
        this(row, column, rowSpan, colSpan, anchor, fill, hSizePolicy, vSizePolicy, minimumSize, preferredSize,
                maximumSize, indent, false);
    }

    /**
     * The useParentLayout argument is dropped in this stub, and clone passes false for it, while
     * IntelliJ's GridConstraints keeps that flag.
     */
    public GridConstraints(int row, int column, int rowSpan, int colSpan, int anchor, int fill, int hSizePolicy,
                           int vSizePolicy, Dimension minimumSize, Dimension preferredSize, Dimension maximumSize,
                           int indent, boolean useParentLayout) {
        this.row = row;
        this.column = column;
        this.rowSpan = rowSpan;
        this.colSpan = colSpan;
        this.anchor = anchor;
        this.fill = fill;
        this.hSizePolicy = hSizePolicy;
        this.vSizePolicy = vSizePolicy;
        this.myMinimumSize = minimumSize != null ? new Dimension(minimumSize) : new Dimension(-1, -1);
        this.myPreferredSize = preferredSize != null ? new Dimension(preferredSize) : new Dimension(-1, -1);
        this.myMaximumSize = maximumSize != null ? new Dimension(maximumSize) : new Dimension(-1, -1);
        this.indent = indent;
    }

    public int getRow() {
        return row;
    }

    public int getColumn() {
        return column;
    }

    public int getRowSpan() {
        return rowSpan;
    }

    public int getColSpan() {
        return colSpan;
    }

    public int getAnchor() {
        return anchor;
    }

    public int getFill() {
        return fill;
    }

    public int getHSizePolicy() {
        return hSizePolicy;
    }

    public int getVSizePolicy() {
        return vSizePolicy;
    }

    public int getIndent() {
        return indent;
    }

    @Override
    public Object clone() {
        return new GridConstraints(row, column, rowSpan, colSpan, anchor, fill, hSizePolicy, vSizePolicy,
                myMinimumSize, myPreferredSize, myMaximumSize, indent, false);
    }
}
