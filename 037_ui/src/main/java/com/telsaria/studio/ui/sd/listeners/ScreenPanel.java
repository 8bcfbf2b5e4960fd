package com.telsaria.studio.ui.sd.listeners;

import com.google.common.collect.Iterables;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.Panel;

/**
 * This version's screen properties panel, as far as its built listeners call it: the ancestor
 * select.
 */
public class ScreenPanel extends Panel {

    final ComboBox ancestorField = new ComboBox();

    public ScreenPanel() {
        setContent(ancestorField);
    }

    /**
     * Selects the ancestor offered at the index.
     */
    static void selectAncestorIndex(ScreenPanel panel, int index) {
        panel.ancestorField.select(Iterables.get(panel.ancestorField.getItemIds(), index));
    }
}
