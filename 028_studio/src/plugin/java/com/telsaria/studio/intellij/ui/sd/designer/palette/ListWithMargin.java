package com.telsaria.studio.intellij.ui.sd.designer.palette;

import com.intellij.ui.components.JBList;
import com.intellij.util.ui.JBUI;

import java.awt.Dimension;

/**
 * A palette list whose preferred width keeps a margin on the right of its widest row.
 */
public abstract class ListWithMargin<E> extends JBList<E> {

    protected abstract int getRightMarginWidth();

    @Override
    public Dimension getPreferredSize() {
        Dimension size = super.getPreferredSize();
        return new Dimension(size.width + JBUI.scale(getRightMarginWidth()), size.height);
    }
}
