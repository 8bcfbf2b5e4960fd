package com.telsaria.studio.intellij.action.creation.template.cuba;

import com.intellij.ui.HideableDecorator;

import javax.swing.JPanel;

class ScreenCreationForm$MyHideableDecorator extends HideableDecorator {
    boolean canCollapse = true;

    ScreenCreationForm$MyHideableDecorator(JPanel holder, String name, boolean startCollapsed) {
        super(holder, name, startCollapsed);
    }

    /**
     * Ignores collapse requests while canCollapse is false, which keeps an invalid field visible.
     */
    @Override
    protected void off() {
        if (canCollapse) {
            super.off();
        }
    }
}
