package com.telsaria.studio.intellij.ui.appcomponents;

import java.awt.FlowLayout;

/**
 * Lays the components out left to right with a gap, each at its preferred size.
 */
class HorizontalLayout extends FlowLayout {

    HorizontalLayout(int gap) {
        super(FlowLayout.LEFT, gap, 0);
    }
}
